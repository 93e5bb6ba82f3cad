/*
 * Generates one stub of the sample project for the whole class and builds it with Gradle, running
 * build, jar and publishToMavenLocal. All tests share the resulting artifact. Each test first
 * chains checks that should pass on the artifact, one built file or the log. It then uses
 * failsWith to confirm that a wrong expectation raises an AssertionError with the expected
 * wording.
 */
package org.miberel.assertion;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.miberel.assertion.BuildArtifactAssert.assertThat;

import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.miberel.artifact.BuildArtifact;
import org.miberel.stub.StubGenerator;

/**
 * Builds one stub of the sample project with Gradle and checks it as a user would.
 */
public class BuildAssertTest {
    private static BuildArtifact artifact;

    @BeforeClass
    public static void buildSample() throws Exception {
        // The stub goes into a fresh temporary directory, and the three tasks run in a single
        // Gradle invocation, so one log holds them all.
        artifact = StubGenerator.from("sample").to(Files.createTempDirectory("sample").toString()).generate()
                .build("build", "jar", "publishToMavenLocal");
    }

    /**
     * Passes only if check throws an AssertionError whose message contains message. The actual
     * message is also assertTrue's failure text, so a mismatch shows what was really reported.
     */
    private static void failsWith(String message, ThrowingRunnable check) {
        AssertionError error = assertThrows(AssertionError.class, check);
        assertTrue(error.getMessage(), error.getMessage().contains(message));
    }

    @Test
    public void checksTheBuild() {
        assertThat(artifact).containsBuildOutcome("SUCCESS").containsAnyJars().containsAnyWars()
                .contains("sample-1.0.jar").contains("App.class").containsExecutedTestReport("AppTest")
                .containsPublication("mavenLocal", "org.miberel.sample", "sample", "1.0", null, "jar");

        failsWith("Expected build outcome to be failure", () -> assertThat(artifact).containsBuildOutcome("FAILURE"));
        failsWith("Expected to find <Missing.class>", () -> assertThat(artifact).contains("Missing.class"));
        failsWith("Expected to find a test named <MissingTest>", () -> assertThat(artifact).containsExecutedTestReport("MissingTest"));
        // The expected content follows the Maven repository layout: the group with dots as
        // slashes, the artifact, the version, then artifact-version.jar, here
        // org/miberel/sample/sample/9.9/sample-9.9.jar.
        failsWith("Expected content <org/miberel/sample/sample/9.9/sample-9.9.jar>",
                () -> assertThat(artifact).containsPublication("mavenLocal", "org.miberel.sample", "sample", "9.9", "", "jar"));
    }

    @Test
    public void checksOneBuiltFile() {
        assertThat(artifact).extractingFile("sample-1.0.jar")
                .contains("org/miberel/sample/App.class").isNotEmptyJar().runsSuccessfully();
        assertThat(artifact).extractingFile("java/main/org/miberel/sample/App.class").targetsJavaVersion("11");

        failsWith("Expected file <Missing.class> to be in JAR", () -> assertThat(artifact).extractingFile("sample-1.0.jar").contains("Missing.class"));
        // A missing JAR is expected to fail both contains and isNotEmptyJar with the same read
        // error.
        failsWith("Could not read JAR <missing.jar>", () -> assertThat(artifact).extractingFile("missing.jar").contains("App.class"));
        failsWith("Could not read JAR <missing.jar>", () -> assertThat(artifact).extractingFile("missing.jar").isNotEmptyJar());
        failsWith("to target JDK version <8>", () -> assertThat(artifact).extractingFile("java/main/org/miberel/sample/App.class").targetsJavaVersion("8"));
    }

    @Test
    public void checksTheLog() {
        // The optional second argument names a project: jar is expected in sub, while the same
        // task under "other" must fail below.
        assertThat(artifact).extractingLog()
                .containsExecutedTask("compileJava").containsExecutedTask("jar", "sub")
                .containsExecutedTasksSequence(List.of("compileJava", "test", "jar"))
                .containsExecutedTasksSequence(List.of("compileJava", "jar"), "sub")
                .containsTaskOutcome("processResources", "no-source")
                .containsTaskOutcome("compileTestJava", "NO-SOURCE", "sub")
                .containsCompilerJdkVersion(System.getProperty("java.specification.version"));

        failsWith("Expected task <javadoc> to appear", () -> assertThat(artifact).extractingLog().containsExecutedTask("javadoc"));
        failsWith("Expected task <jar> to appear", () -> assertThat(artifact).extractingLog().containsExecutedTask("jar", "other"));
        // Order matters: the same two tasks given in reverse must fail.
        failsWith("Expected tasks sequence <[jar, compileJava]>",
                () -> assertThat(artifact).extractingLog().containsExecutedTasksSequence(List.of("jar", "compileJava")));
        failsWith("Expected task <compileJava> to have outcome <FAILED>",
                () -> assertThat(artifact).extractingLog().containsTaskOutcome("compileJava", "FAILED"));
        failsWith("Expected the project to compile with JDK version <8>",
                () -> assertThat(artifact).extractingLog().containsCompilerJdkVersion("8"));
    }
}
