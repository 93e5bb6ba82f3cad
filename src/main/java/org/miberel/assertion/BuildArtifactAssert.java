/*
 * Provides AssertJ-style checks on a finished build, reading everything from the BuildArtifact
 * under test: its build directory, captured stdout, project path and success flag. Static
 * assertThat wraps an artifact. Each check calls isNotNull first, then inspects files under the
 * build directory (libs, classes, test reports and results) or the local Maven repository, and
 * returns this so checks can be chained. Any failure goes through failWithMessage, which throws an
 * AssertionError and ends the chain. extractingFile and extractingLog move the chain to
 * BuildFileAssert and BuildLogAssert for checks on one output file or on the build log.
 */
package org.miberel.assertion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.assertj.core.api.AbstractAssert;
import org.miberel.artifact.BuildArtifact;
import org.miberel.artifact.BuildLog;

public class BuildArtifactAssert extends AbstractAssert<BuildArtifactAssert, BuildArtifact> {

    public BuildArtifactAssert(BuildArtifact actual) {
        super(actual, BuildArtifactAssert.class);
    }

    public static BuildArtifactAssert assertThat(BuildArtifact actual) {
        return new BuildArtifactAssert(actual);
    }

    /**
     * Maps a bare file name to a place under the build directory by its suffix. A name ending in
     * "jar" or "tar", such as app.jar, resolves to libs/app.jar, and a name ending in "class"
     * resolves to classes/<name>. Any other suffix leaves the path null, so the returned assert
     * fails its own isNotNull check on first use.
     */
    public BuildFileAssert extractingFile(String fileName) {
        Path filePath = null;
        Path buildDirPath = actual.getBuildDirPath();

        if (fileName.endsWith("jar") || fileName.endsWith("tar")) {
            filePath = buildDirPath.resolve("libs/" + fileName);
        } else if (fileName.endsWith("class")) {
            filePath = buildDirPath.resolve("classes/" + fileName);
        }

        return new BuildFileAssert(filePath);
    }

    public BuildLogAssert extractingLog() {
        // Builds a fresh BuildLog from stdout, the build directory and the project path on every
        // call; BuildLogAssert later reads the log stream from it when a task or compiler check
        // runs.
        return new BuildLogAssert(new BuildLog(actual.getStdout(), actual.getBuildDirPath(), actual.getProjectPath()));
    }

    public BuildArtifactAssert contains(String fileName) {
        isNotNull();

        // Determine directory to search
        final Path searchDir;
        // Only a name ending in ".class" searches classes; every other name, wars and archives
        // included, searches libs.
        if (fileName.endsWith(".class")) {
            searchDir = actual.getBuildDirPath().resolve("classes");
        } else {
            searchDir = actual.getBuildDirPath().resolve("libs");
        }

        // Check directory exists
        if (!Files.exists(searchDir)) {
            // failWithMessage throws, so a missing directory ends the check here and the walk
            // below is never reached.
            failWithMessage(
                    "Expected directory <%s> to exist, but it was not found.",
                    searchDir
            );
        }

        // Scan directory for the file name
        try (Stream<Path> files = Files.walk(searchDir)) {
            // Files.walk descends into subdirectories, so a class inside a package folder matches
            // by its simple file name alone. The name must match exactly, extension included, and
            // try-with-resources closes the walk stream.
            boolean found = files
                    .filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString())
                    .anyMatch(fileName::equals);

            if (!found) {
                failWithMessage(
                        "Expected to find <%s> in <%s>, but it was not found.",
                        fileName,
                        searchDir
                );
            }

        } catch (IOException e) {
            // An I/O error during the walk becomes an assertion failure instead of escaping as a
            // checked exception.
            failWithMessage(
                    "Error reading directory <%s>: %s",
                    searchDir,
                    e.getMessage()
            );
        }

        return this;
    }

    /**
     * Counts a test as executed only when both its HTML page and its matching XML result exist.
     * For an HTML page com.acme.FooTest.html, the base name com.acme.FooTest needs
     * test-results/test/TEST-com.acme.FooTest.xml. The recorded name is the part after the last
     * dot, FooTest, so testName must be the simple class name.
     */
    public BuildArtifactAssert containsExecutedTestReport(String testName) {
        isNotNull();

        List<String> testReports = new ArrayList<>();
        Path testHtmlDir = actual.getBuildDirPath().resolve("reports/tests/test/classes");
        Path testXmlDir  = actual.getBuildDirPath().resolve("test-results/test");

        try {
            // If either report directory is absent, the list stays empty and the check below fails
            // with an empty list of reports.
            if (Files.exists(testHtmlDir) && Files.exists(testXmlDir)) {
                // Files.list reads only the top level of the classes folder, not its subfolders.
                Files.list(testHtmlDir)
                        .filter(Files::isRegularFile)
                        .filter(path -> path.toString().endsWith(".html"))
                        .map(htmlFilePath -> htmlFilePath.getFileName().toString().replace(".html", ""))
                        .filter(baseName -> Files.exists(testXmlDir.resolve("TEST-" + baseName + ".xml")))
                        .map(baseName -> baseName.substring(baseName.lastIndexOf(".") + 1))
                        .forEach(testReports::add);
            }
        } catch (Exception e) {
            failWithMessage(
                    "Error collecting test reports under <%s> / <%s>: %s",
                    testHtmlDir,
                    testXmlDir,
                    e.getMessage()
            );
        }

        if (!testReports.contains(testName)) {
            failWithMessage(
                    "Expected to find a test named <%s> in the list of generated test reports, but it was not found. Actual test reports: <%s>",
                    testName,
                    testReports
            );
        }

        return this;
    }

    /**
     * Looks for one published file in the user's local Maven repository under
     * user.home/.m2/repository. repositoryName only labels the failure messages and does not
     * choose where to search.
     */
    public BuildArtifactAssert containsPublication(String repositoryName, String groupId, String artifactId, String version, String classifier, String extension) {
        isNotNull();

        // Construct the expected Maven repository path
        String expectedPath = constructMavenPath(groupId, artifactId, version, classifier, extension);

        // Default Maven local repository location
        Path mavenLocalPath = Path.of(System.getProperty("user.home"), ".m2/repository");

        // Check if the repository exists
        if (Files.exists(mavenLocalPath)) {
            try (Stream<Path> paths = Files.walk(mavenLocalPath)) {
                // Each regular file is relativized to the repository root and compared as a string
                // with the path from constructMavenPath, so only an exact match of the full
                // relative path counts.
                boolean found = paths
                        .filter(Files::isRegularFile) // Only files, not directories
                        .map(mavenLocalPath::relativize) // Convert to a relative path
                        .map(Path::toString)
                        .anyMatch(expectedPath::equals); // Check for match with expected path

                if (!found) {
                    failWithMessage(
                            "Expected content <%s> to be in repository <%s>, but it was not found.",
                            expectedPath,
                            repositoryName
                    );
                }
            } catch (IOException e) {
                // Log the exception instead of using failWithMessage
                System.err.println("Error reading Maven local repository: " + e.getMessage());
            }
        } else {
            // A missing repository root fails outright, before any search.
            failWithMessage(
                    "Expected repository <%s> to be present, but it was not found.",
                    repositoryName
            );
        }

        return this;
    }

    public BuildArtifactAssert containsBuildOutcome(String expectedBuildOutcome) {
        isNotNull();

        // The flag is compared with the exact, case-sensitive strings "SUCCESS" and "FAILURE"; any
        // other expected value never fails.
        boolean isBuildSuccessful = actual.getBuildOutcome();
        if (!isBuildSuccessful && expectedBuildOutcome.equals("SUCCESS")) {
            failWithMessage("Expected build outcome to be success.");
        } else if (isBuildSuccessful && expectedBuildOutcome.equals("FAILURE")) {
            failWithMessage("Expected build outcome to be failure.");
        }

        return this;
    }

    /**
     * Passes when libs, searched recursively, holds at least one regular file whose name ends in
     * .jar.
     */
    public BuildArtifactAssert containsAnyJars() {
        return assertAnyArtifactExists(".jar", "JAR");
    }

    public BuildArtifactAssert containsAnyWars() {
        return assertAnyArtifactExists(".war", "WAR");
    }

    /**
     * Builds the Maven layout path group/artifact/version/file. For example, groupId com.acme,
     * artifactId lib, version 1.0, classifier sources and extension jar give
     * com/acme/lib/1.0/lib-1.0-sources.jar. A null or empty classifier drops the -sources part,
     * giving lib-1.0.jar.
     */
    private String constructMavenPath(String groupId, String artifactId, String version, String classifier, String extension) {
        String groupPath = groupId.replace('.', '/');
        String fileName = artifactId + "-" + version;
        if (classifier != null && !classifier.isEmpty()) {
            fileName += "-" + classifier;
        }
        return String.format("%s/%s/%s/%s.%s", groupPath, artifactId, version, fileName, extension);
    }

    /**
     * Shared body of containsAnyJars and containsAnyWars. The extension is matched as a file-name
     * suffix anywhere under libs, and label only fills the failure message.
     */
    private BuildArtifactAssert assertAnyArtifactExists(String extension, String label) {
        isNotNull();

        Path libsDir = actual.getBuildDirPath().resolve("libs");

        // Failing here throws, so Files.walk never runs on a missing directory.
        if (!Files.exists(libsDir)) {
            failWithMessage(
                    "Expected directory <%s> to exist, but it was not found.",
                    libsDir
            );
        }

        try (Stream<Path> files = Files.walk(libsDir)) {
            boolean found = files
                    .filter(Files::isRegularFile)
                    .anyMatch(p -> p.getFileName().toString().endsWith(extension));

            if (!found) {
                failWithMessage(
                        "Expected at least one %s (%s) under <%s>, but none were found.",
                        label,
                        extension,
                        libsDir
                );
            }
        } catch (IOException e) {
            failWithMessage(
                    "Error reading directory <%s>: %s",
                    libsDir,
                    e.getMessage()
            );
        }

        return this;
    }

}
