package org.miberel.artifact;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The standard output of a Gradle run, with the module it speaks of.
 */
public class BuildLog {
    private final String stdout;
    private final Path buildDirPath;
    private final Path projectPath;

    public BuildLog(String stdout, Path buildDirPath, Path projectPath) {
        this.stdout = stdout;
        this.buildDirPath = buildDirPath;
        this.projectPath = projectPath;
    }

    public Path getProjectPath() {
        return this.projectPath;
    }

    /**
     * The build script of the module that owns the build directory: build.gradle.kts where that
     * one is present, build.gradle otherwise.
     */
    public Path getBuildPath() {
        Path moduleDir = this.buildDirPath.getParent();
        Path kotlinScript = moduleDir.resolve("build.gradle.kts");
        return Files.isRegularFile(kotlinScript) ? kotlinScript : moduleDir.resolve("build.gradle");
    }

    /**
     * A fresh stream on each call, since each check parses the log anew.
     */
    public InputStream getLogStream() {
        return new ByteArrayInputStream(this.stdout.getBytes(StandardCharsets.UTF_8));
    }
}
