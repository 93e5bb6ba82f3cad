/*
 * Feeds LogParser hand-written Gradle output through an in-memory UTF-8 stream and compares the
 * parsed result with the whole expected structure.
 */
package org.miberel.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

public class LogParserTest {
    private static InputStream log(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsTaskLinesOfOldAndNewGradle() throws IOException {
        // The first :compileJava line has no label and reappears later as FAILED, so the expected
        // map holds a single compileJava entry with FAILED. :a:b:jar becomes project a/b. The
        // init-script line and BUILD FAILED match no task line.
        Object tasks = LogParser.parseLog(log(":compileJava\nmiberel: compilerJdkVersion=17 buildFile=/p/build.gradle\n"
                + ":compileJava FAILED\n> Task :processResources NO-SOURCE\n:a:b:jar UP-TO-DATE\n"
                + "BUILD FAILED\n"), "executedTasks");

        assertEquals(Map.of(
                "root", List.of(Pair.of("compileJava", "FAILED"), Pair.of("processResources", "NO-SOURCE")),
                "a/b", List.of(Pair.of("jar", "UP-TO-DATE"))), tasks);
    }

    @Test
    public void readsTheInitScriptLines() throws IOException {
        // The build file path contains a space, which the buildFile group must keep.
        Object versions = LogParser.parseLog(log(":compileJava\n"
                + "miberel: compilerJdkVersion=17 buildFile=/my project/build.gradle\n"), "javaVersions");

        assertEquals(List.of(Pair.of(Path.of("/my project/build.gradle"), Map.of("compilerJdkVersion", "17"))), versions);
    }
}
