/*
 * Checks the build log wrapped in a BuildLog. Every task check goes through
 * getExecutedTasksWithStatus, which has LogParser parse the log stream into a map from project
 * name to (task name, outcome) pairs and returns one project's list. Checks without a project
 * argument use the name "root", which is rewritten to the key derived from the BuildLog's build
 * and project paths. The compiler check parses the same stream for compile entries keyed by build
 * path. Each check parses the log again and returns this for chaining.
 */
package org.miberel.assertion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.assertj.core.api.AbstractAssert;
import org.assertj.core.api.Assertions;
import org.miberel.artifact.BuildLog;
import org.miberel.utils.LogParser;

public class BuildLogAssert extends AbstractAssert<BuildLogAssert, BuildLog> {
    public BuildLogAssert(BuildLog actual) {
        super(actual, BuildLogAssert.class);
    }

    /**
     * Passes when taskName appears among the root project's task names, at any position and with
     * any outcome; names must match exactly.
     */
    public BuildLogAssert containsExecutedTask(String taskName) {
        isNotNull();
        String project = "root";

        List<Pair<String, String>> executedTasksWithStatus = getExecutedTasksWithStatus(project);
        List<String> executedTasks = executedTasksWithStatus.stream()
                .map(Pair::getLeft)
                .collect(Collectors.toList());
        if (!executedTasks.contains(taskName)) {
            failWithMessage(
                    "Expected task <%s> to appear, but actual executed tasks were <%s>",
                    taskName, executedTasks
            );
        }

        return this;
    }

    /**
     * Same test for a named project. A name that is absent from the parsed map gives an empty
     * list, so the check fails with an empty task list in the message; passing "root" behaves like
     * the one-argument form.
     */
    public BuildLogAssert containsExecutedTask(String taskName, String project) {
        isNotNull();

        List<Pair<String, String>> executedTasksWithStatus = getExecutedTasksWithStatus(project);
        List<String> executedTasks = executedTasksWithStatus.stream()
                .map(Pair::getLeft)
                .collect(Collectors.toList());
        if (!executedTasks.contains(taskName)) {
            failWithMessage(
                    "Expected task <%s> to appear, but actual executed tasks were <%s>",
                    taskName, executedTasks
            );
        }
        return this;
    }

    /**
     * containsSubsequence allows other tasks between the expected ones but not a different order.
     * For example, executed tasks [compileJava, processResources, classes, jar] satisfy
     * [compileJava, jar] but not [jar, compileJava].
     */
    public BuildLogAssert containsExecutedTasksSequence(List<String> tasks) {
        isNotNull();

        String project = "root";

        List<Pair<String, String>> executedTasksWithStatus = getExecutedTasksWithStatus(project);
        List<String> executedTasks = executedTasksWithStatus.stream()
                .map(Pair::getLeft)
                .collect(Collectors.toList());

        try {
            // AssertJ's own AssertionError is caught only to swap in a message that lists both
            // sequences; failWithMessage still throws.
            Assertions.assertThat(executedTasks).containsSubsequence(tasks);
        } catch (AssertionError e) {
            failWithMessage(
                    "Expected tasks sequence <%s> to appear in order, but actual executed tasks were <%s>",
                    tasks, executedTasks
            );
        }

        return this;
    }

    public BuildLogAssert containsExecutedTasksSequence(List<String> tasks, String project) {
        isNotNull();

        List<Pair<String, String>> executedTasksWithStatus = getExecutedTasksWithStatus(project);
        List<String> executedTasks = executedTasksWithStatus.stream()
                .map(Pair::getLeft)
                .collect(Collectors.toList());

        try {
            Assertions.assertThat(executedTasks).containsSubsequence(tasks);
        } catch (AssertionError e) {
            failWithMessage(
                    "Expected tasks sequence <%s> to appear in order, but actual executed tasks were <%s>",
                    tasks, executedTasks
            );
        }

        return this;
    }

    /**
     * Only the first pair whose task name equals taskName is checked, and later entries with the
     * same name are ignored. The outcome comparison ignores case, so "up-to-date" matches
     * "UP-TO-DATE".
     */
    public BuildLogAssert containsTaskOutcome(String taskName, String expectedOutcome) {
        isNotNull();

        String project = "root";

        List<Pair<String, String>> executedTasksWithStatus = getExecutedTasksWithStatus(project);

        // Search for the task in the executed tasks list
        boolean found = false;
        for (Pair<String, String> entry : executedTasksWithStatus) {
            if (!entry.getLeft().equals(taskName)) continue;

            // Task found; compare the outcome
            found = true;
            String actualOutcome = entry.getRight();
            // A mismatch throws from inside the loop, so the break below is reached only when the
            // outcomes match.
            if (!expectedOutcome.equalsIgnoreCase(actualOutcome)) {
                failWithMessage(
                        "Expected task <%s> to have outcome <%s>, but actual outcome was <%s>",
                        taskName, expectedOutcome, actualOutcome
                );
            }

            // If we reach here, it means the task was found and outcome matches
            break;
        }

        // If the task wasn't found at all in the log, fail
        if (!found) {
            failWithMessage(
                    "Expected task <%s> to be executed, but it was not found in project <%s>",
                    taskName, project
            );
        }

        return this;
    }

    /**
     * Same search within the named project; "root" is still rewritten to the key derived from the
     * build path.
     */
    public BuildLogAssert containsTaskOutcome(String taskName, String expectedOutcome, String project) {
        isNotNull();

        List<Pair<String, String>> executedTasksWithStatus = getExecutedTasksWithStatus(project);

        // Search for the task in the executed tasks list
        boolean found = false;
        for (Pair<String, String> entry : executedTasksWithStatus) {
            if (!entry.getLeft().equals(taskName)) continue;

            // Task found; compare the outcome
            found = true;
            String actualOutcome = entry.getRight();
            if (!expectedOutcome.equalsIgnoreCase(actualOutcome)) {
                failWithMessage(
                        "Expected task <%s> to have outcome <%s>, but actual outcome was <%s>",
                        taskName, expectedOutcome, actualOutcome
                );
            }

            // If we reach here, it means the task was found and outcome matches
            break;
        }

        // If the task wasn't found at all in the log, fail
        if (!found) {
            failWithMessage(
                    "Expected task <%s> to be executed, but it was not found in project <%s>",
                    taskName, project
            );
        }

        return this;
    }

    /**
     * Works out which map key the caller means. The build directory's parent is taken as the built
     * project's directory. If it equals projectPath, the key is "root"; otherwise the key is that
     * parent's path relative to projectPath. For example, projectPath /w/app and build path
     * /w/app/lib/build give parent /w/app/lib and key lib.
     */
    private List<Pair<String, String>> getExecutedTasksWithStatus(String project) {
        Map<String, List<Pair<String, String>>> executedTasksMap = null;

        Path rootPath = actual.getBuildPath().getParent();
        Path projectPath = actual.getProjectPath();
        String rootProjectName;
        if (projectPath.equals(rootPath)) {
            rootProjectName = "root";
        } else {
            rootProjectName = projectPath.relativize(rootPath).toString();
        }

        try {
            // Parse exceptions are reported on standard error, not through failWithMessage.
            executedTasksMap = (Map<String, List<Pair<String, String>>>) LogParser.parseLog(actual.getLogStream(), "executedTasks");
        } catch (Exception e) {
            System.err.println("Error parsing log file: " + e.getMessage());
        }

        // Only the literal "root" is rewritten. Any other name is looked up as given, and a name
        // absent from the map yields no tasks.
        if (project.equals("root")) {
            project = rootProjectName;
        }

        return executedTasksMap.getOrDefault(project, List.of());
    }

    /**
     * Finds the compiler JDK version recorded for this build's own build path and compares it with
     * compilerJdkVersion as an exact string.
     */
    public BuildLogAssert containsCompilerJdkVersion(String compilerJdkVersion) {
        isNotNull();

        Path buildPath = actual.getBuildPath();
        // Without a build path no compile entry can be matched, so this fails before any parsing.
        if (buildPath == null) {
            failWithMessage("Build path is not set. Cannot determine which compile log belongs to this project.");
        }

        List<Pair<Path, Map<String, String>>> javaVersions = null;
        try {
            // The "javaVersions" result is a list of pairs, each holding a build path and a
            // settings map; only the map's "compilerJdkVersion" key is read here.
            javaVersions = (List<Pair<Path, Map<String, String>>>) LogParser.parseLog(actual.getLogStream(), "javaVersions");
        } catch (Exception e) {
            System.err.println("Error parsing log file: " + e.getMessage());
        }

        // Ends here both when parsing failed and left the list null and when the log has no
        // compile entries.
        if (javaVersions == null || javaVersions.isEmpty()) {
            failWithMessage("No compile log was found in build report.");
        }

        // Find the first compile log that matches the project's build path and has a compiler JDK version
        String actualCompilerJdkVersion = null;
        for (Pair<Path, Map<String, String>> entry : javaVersions) {
            boolean pathMatches = false;
            try {
                // Files.isSameFile may consult the file system and throw IOException, for example
                // when a path does not exist. The fallback then compares normalized absolute path
                // strings, which still works for paths missing on disk.
                if (Files.isSameFile(entry.getLeft(), buildPath)) {
                    pathMatches = true;
                }
            } catch (IOException e) {
                // Fallback to normalized path comparison
                if (entry.getLeft().normalize().toAbsolutePath().toString().equals(buildPath.normalize().toAbsolutePath().toString())) {
                    pathMatches = true;
                }
            }

            // The first entry that matches the path and carries a compilerJdkVersion wins. Entries
            // for the same path without that key are skipped, and entries after the match are
            // never read.
            if (pathMatches && entry.getRight().get("compilerJdkVersion") != null) {
                actualCompilerJdkVersion = entry.getRight().get("compilerJdkVersion");
                break;
            }
        }

        if (actualCompilerJdkVersion == null) {
            failWithMessage(
                    "No history of changes to compile JDK version in build report was found for build path <%s>.",
                    buildPath
            );
        }

        // Exact string comparison, so for example "17" and "17.0" count as different versions.
        if (!compilerJdkVersion.equals(actualCompilerJdkVersion)) {
            failWithMessage(
                    "Expected the project to compile with JDK version <%s>, but it was <%s>.",
                    compilerJdkVersion,
                    actualCompilerJdkVersion
            );
        }

        return this;
    }


}
