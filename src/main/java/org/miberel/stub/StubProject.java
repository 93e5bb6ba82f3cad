package org.miberel.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.miberel.artifact.BuildArtifact;

/**
 * A stubbed copy of a Gradle project, built with the "gradle" found on PATH.
 */
public class StubProject {
    private final Path projectPath;

    public StubProject(Path projectPath) {
        this.projectPath = projectPath;
    }

    /**
     * Runs the tasks in the stub's root. Only standard output is captured; Gradle's stderr goes on
     * to this process's stderr.
     */
    public BuildArtifact build(String... tasks) {
        try {
            List<String> command = new ArrayList<>(List.of("gradle", "--console=plain",
                    "--init-script", writeInitScript().toString()));
            command.addAll(Arrays.asList(tasks));
            Process process = new ProcessBuilder(command)
                    .directory(this.projectPath.toFile())
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();
            String stdout = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return new BuildArtifact(this.projectPath, stdout, process.waitFor() == 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while Gradle was running", e);
        }
    }

    /**
     * Gradle takes an init script only as a file, so the resource is copied out of the library.
     */
    private Path writeInitScript() throws IOException {
        Path initScript = Files.createTempFile("compiler-jdk", ".gradle");
        initScript.toFile().deleteOnExit();
        try (InputStream in = StubProject.class.getResourceAsStream("/org/miberel/compiler-jdk.gradle")) {
            Files.copy(in, initScript, StandardCopyOption.REPLACE_EXISTING);
        }
        return initScript;
    }
}
