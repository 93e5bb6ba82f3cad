/*
 * Stubs the sample project, injects one kind of error into a source file, builds, and checks where
 * the failure surfaces. A compile error fails the build at compileJava. A runtime error leaves the
 * jar build successful but makes the jar fail when run. A test failure fails the test task.
 */
package org.miberel.stub;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.miberel.assertion.BuildArtifactAssert.assertThat;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.miberel.artifact.BuildArtifact;

/**
 * Each injected error breaks its own stage of the stub's build.
 */
public class InjectedErrorTest {
    private static final String APP = "src/main/java/org/miberel/sample/App.java";

    /**
     * Each call creates a new temporary directory, so no two tests share a stub.
     */
    private static StubGenerator sample() throws IOException {
        return StubGenerator.from("sample").to(Files.createTempDirectory("sample").toString());
    }

    @Test
    public void compileErrorFailsCompileJava() throws IOException {
        BuildArtifact artifact = sample().injectCompileError(APP).generate().build("build");

        assertThat(artifact).containsBuildOutcome("FAILURE").extractingLog().containsTaskOutcome("compileJava", "FAILED");
        AssertionError error = assertThrows(AssertionError.class, () -> assertThat(artifact).containsBuildOutcome("SUCCESS"));
        assertTrue(error.getMessage().contains("Expected build outcome to be success"));
    }

    @Test
    public void runtimeErrorFailsTheJar() throws IOException {
        // Only the jar task is requested, so the build itself is expected to succeed, and the
        // injected error shows only when the jar runs.
        BuildArtifact artifact = sample().injectRuntimeError(APP).generate().build("jar");

        assertThat(artifact).containsBuildOutcome("SUCCESS");
        AssertionError error = assertThrows(AssertionError.class,
                () -> assertThat(artifact).extractingFile("sample-1.0.jar").runsSuccessfully());
        assertTrue(error.getMessage(), error.getMessage().contains("Injected runtime error"));
    }

    @Test
    public void testFailureFailsTheTestTask() throws IOException {
        BuildArtifact artifact = sample().injectTestFailure("src/test/java/org/miberel/sample/AppTest.java")
                .generate().build("test");

        assertThat(artifact).containsBuildOutcome("FAILURE").extractingLog().containsTaskOutcome("test", "FAILED");
    }
}
