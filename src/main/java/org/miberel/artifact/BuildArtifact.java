package org.miberel.artifact;

import java.nio.file.Path;

/**
 * What one Gradle run on a stub left behind: the stub's root, its standard output and whether
 * Gradle exited with 0.
 */
public class BuildArtifact {
    private final Path projectPath;
    private final String stdout;
    private final boolean buildOutcome;

    public BuildArtifact(Path projectPath, String stdout, boolean buildOutcome) {
        this.projectPath = projectPath;
        this.stdout = stdout;
        this.buildOutcome = buildOutcome;
    }

    public Path getProjectPath() {
        return this.projectPath;
    }

    public Path getBuildDirPath() {
        return this.projectPath.resolve("build");
    }

    public String getStdout() {
        return this.stdout;
    }

    public boolean getBuildOutcome() {
        return this.buildOutcome;
    }
}
