/*
 * Assertions on one build output file held as a Path, usually reached through
 * BuildArtifactAssert.extractingFile. Three checks treat the file as a JAR: one lists its entries,
 * one checks for content outside META-INF, and one launches it as a separate Java process. The
 * fourth reads the version field from a compiled class header. Each check calls isNotNull, rejects
 * a path with the wrong suffix before opening it, and returns this for chaining; failWithMessage
 * throws AssertionError, so the first failure ends the chain.
 */
package org.miberel.assertion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.assertj.core.api.AbstractAssert;

public class BuildFileAssert extends AbstractAssert<BuildFileAssert, Path> {
    public BuildFileAssert(Path actual) {
        super(actual, BuildFileAssert.class);
    }

    public BuildFileAssert contains(String fileName) {
        isNotNull();

        // The suffix test runs on the whole path string, and failing throws, so the JarFile below
        // is never opened for a non-jar path.
        if (!actual.toString().endsWith(".jar")) {
            failWithMessage(
                    "File <%s> is not a .jar file. extractingFile().contains() can only be used on jar files.",
                    actual.getFileName()
            );
        }

        // Entry names are full paths inside the archive with forward slashes, such as
        // com/acme/Main.class or META-INF/MANIFEST.MF, and must equal fileName exactly. The
        // AssertionError from a missing entry is an Error, not an Exception, so the catch below
        // does not replace it with the read-failure message.
        try (JarFile jarFile = new JarFile(actual.toString())) {
            boolean found = jarFile.stream()
                    .map(ZipEntry::getName)
                    .anyMatch(fileName::equals);

            if (!found) {
                failWithMessage(
                        "Expected file <%s> to be in JAR <%s>, but it was not found.",
                        fileName,
                        actual.getFileName()
                );
            }
        } catch (Exception e) {
            failWithMessage("Could not read JAR <%s>: %s", actual.getFileName(), e.getMessage());
        }

        return this;
    }

    public BuildFileAssert runsSuccessfully() {
        isNotNull();

        if (!actual.toString().endsWith(".jar")) {
            failWithMessage(
                    "File <%s> is not a .jar file. runsSuccessfully() can only be used on jar files.",
                    actual.getFileName()
            );
        }

        // Runs the jar with the java command found on this process's PATH, in this process's
        // working directory; the assertion blocks until the child process exits.
        ProcessBuilder processBuilder = new ProcessBuilder("java", "-jar", actual.toString());
        processBuilder.redirectErrorStream(true); // Merges stderr with stdout

        try {
            // Start the process
            Process process = processBuilder.start();

            // Read output
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // The merged output is read to the end before waitFor. Stopping earlier could leave
            // the child blocked on a full pipe, and the wait would then hang.
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }

            // Wait for process to complete
            int exitCode = process.waitFor();

            // Check exit code
            if (exitCode != 0) {
                // Only a non-zero exit code fails, and the collected output is attached so the
                // cause shows in the test report.
                failWithMessage(
                        "Expected JAR <%s> to be successful, but it failed to run.\nExit code: %d\nOutput: %s",
                        actual.getFileName(),
                        exitCode,
                        output.toString()
                );
            } else {
                System.out.println("This jar ran successfully. However, the jar generated with the stub will always run successfully and may differ from the runnable original jar.");
            }
        } catch (IOException | InterruptedException e) {
            failWithMessage(
                    "An error occurred while trying to run JAR <%s>: %s",
                    actual.getFileName(),
                    e.getMessage()
            );
        }

        return this;
    }

    /**
     * Treats a JAR as empty when every entry lies under META-INF/. A JAR holding only
     * META-INF/MANIFEST.MF fails, while one extra entry such as com/acme/Main.class makes it pass.
     */
    public BuildFileAssert isNotEmptyJar() {
        isNotNull();

        if (!actual.toString().endsWith(".jar")) {
            failWithMessage(
                    "File <%s> is not a .jar file. isNotEmptyJar() can only be used on jar files.",
                    actual.getFileName()
            );
        }

        try (JarFile jarFile = new JarFile(actual.toString())) {
            boolean hasNonMetaInfFiles = jarFile.stream()
                    .map(ZipEntry::getName)
                    .anyMatch(entry -> !entry.startsWith("META-INF/"));

            if (!hasNonMetaInfFiles) {
                failWithMessage(
                        "Expected JAR <%s> to contain files other than META-INF/, but it was empty.",
                        actual.getFileName()
                );
            }
        } catch (Exception e) {
            failWithMessage("Could not read JAR <%s>: %s", actual.getFileName(), e.getMessage());
        }

        return this;
    }

    public BuildFileAssert targetsJavaVersion(String targetJavaVersion) {
        isNotNull();

        if (!actual.toString().endsWith(".class")) {
            failWithMessage(
                    "File <%s> is not a .class file. targetsJavaVersion() can only be used on class files.",
                    actual.getFileName()
            );
        }

        // Holds the big-endian value of header bytes 6 and 7; for example, bytes 0x00 and 0x3D
        // give 61, which maps to "17".
        Integer majorVersion = null;

        // Open the file and read its content directly
        try (InputStream input = Files.newInputStream(actual)) {
            // Read the first 8 bytes from the class file
            byte[] header = new byte[8];
            // A class file starts with a 4-byte magic number, a 2-byte minor version and a 2-byte
            // major version, so 8 bytes reach the major version; a shorter read fails here.
            if (input.read(header) != header.length) {
                failWithMessage("Failed to read the class file header from <%s>.", actual.getFileName());
            }

            // Extract the major version from the header (bytes at index 6 and 7)
            majorVersion = ((header[6] & 0xff) << 8) | (header[7] & 0xff);

        } catch (IOException e) {
            failWithMessage(
                    "Failed to read the class file <%s>: %s",
                    actual.getFileName(),
                    e.getMessage()
            );
        }

        if (majorVersion == null) {
            failWithMessage(
                    "Could not determine the major version of the class file <%s>.",
                    actual.getFileName()
            );
        }

        // Versions outside the table map to "unknown", so any real version number given as the
        // target fails the comparison below.
        String actualTargetJavaVersion = mapMajorVersionToJavaVersion(majorVersion);

        // The target is compared as a plain string, so "1.8" does not match the "8" returned for
        // major version 52.
        if (!targetJavaVersion.equals(actualTargetJavaVersion)) {
            failWithMessage(
                    "Expected the class file <%s> to target JDK version <%s>, but it was <%s> (major version: %s).",
                    actual.getFileName(),
                    targetJavaVersion,
                    actualTargetJavaVersion,
                    majorVersion
            );
        }

        return this;
    }

    /**
     * Translates class file major versions 52 through 65 into Java release numbers 8 through 21,
     * one step apart; any other value gives "unknown".
     */
    private String mapMajorVersionToJavaVersion(int majorVersion) {
        switch (majorVersion) {
            case 52: return "8";
            case 53: return "9";
            case 54: return "10";
            case 55: return "11";
            case 56: return "12";
            case 57: return "13";
            case 58: return "14";
            case 59: return "15";
            case 60: return "16";
            case 61: return "17";
            case 62: return "18";
            case 63: return "19";
            case 64: return "20";
            case 65: return "21";
            default: return "unknown";
        }
    }

}
