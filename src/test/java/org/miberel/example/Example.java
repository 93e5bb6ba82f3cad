/*
 * Runs as a plain main program rather than a JUnit test. It writes a stub of the sample project to
 * a fresh temporary directory, builds it with the build and jar tasks, then checks the outcome,
 * the files, one jar, a class file and the log. A failed check ends main with an AssertionError,
 * so the closing message prints only after every check has passed.
 */
package org.miberel.example;

import static org.miberel.assertion.BuildArtifactAssert.assertThat;

import java.nio.file.Files;
import java.util.List;

import org.miberel.artifact.BuildArtifact;
import org.miberel.stub.StubGenerator;

/**
 * The README example: stubs the sample project, builds the stub and checks what the build left.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String outDir = Files.createTempDirectory("miberel-example").toString();
        BuildArtifact artifact = StubGenerator.from("sample").to(outDir).generate()
                .build("build", "jar");

        assertThat(artifact)
                .containsBuildOutcome("SUCCESS")
                .containsAnyJars()
                .containsAnyWars()
                .contains("App.class")
                .containsExecutedTestReport("AppTest");
        assertThat(artifact).extractingFile("sample-1.0.jar")
                .isNotEmptyJar()
                .contains("org/miberel/sample/App.class")
                .runsSuccessfully();
        // Java 11 here is the class file's target version, while the compiler JDK checked below is
        // whatever JDK runs this program.
        assertThat(artifact).extractingFile("java/main/org/miberel/sample/App.class")
                .targetsJavaVersion("11");
        assertThat(artifact).extractingLog()
                .containsExecutedTasksSequence(List.of("compileJava", "test", "jar"))
                .containsTaskOutcome("processResources", "NO-SOURCE")
                .containsExecutedTask("jar", "sub")
                .containsCompilerJdkVersion(System.getProperty("java.specification.version"));
        System.out.println("Checked the stub of sample in " + outDir + ": build SUCCESS, a jar and a war,"
                + " App.class, the AppTest report, a jar that runs, Java 11 classes, the task order,"
                + " the sub project's jar task and the compiler JDK.");
    }
}
