package org.miberel.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Reads Gradle's plain-console output.
 */
public final class LogParser {
    /**
     * A task line, as Gradle 4.4.1 prints it (":sub:jar UP-TO-DATE") or as newer Gradle does
     * ("> Task :sub:jar UP-TO-DATE"): the project part, the task name and the label, if any.
     */
    private static final Pattern TASK_LINE =
            Pattern.compile("^(?:> Task )?((?::[^:\\s]+)*):([^:\\s]+)(?: ([A-Z][A-Z-]*))?\\s*$");
    /**
     * A line that the init script compiler-jdk.gradle prints.
     */
    private static final Pattern COMPILER_LINE =
            Pattern.compile("^miberel: compilerJdkVersion=(\\S+) buildFile=(.+)$");

    private LogParser() {
    }

    /**
     * "executedTasks" gives a map from project ("root", or the task path's project part with "/"
     * between its names, such as "sub") to its (task, outcome) pairs in log order, the outcome
     * being SUCCESS where Gradle prints no label. "javaVersions" gives a (build file, {
     * compilerJdkVersion }) pair for each line of the init script.
     */
    public static Object parseLog(InputStream stream, String key) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        switch (key) {
            case "executedTasks":
                return parseExecutedTasks(reader);
            case "javaVersions":
                return parseJavaVersions(reader);
            default:
                throw new IllegalArgumentException("Unknown log key: " + key);
        }
    }

    private static Map<String, List<Pair<String, String>>> parseExecutedTasks(BufferedReader reader)
            throws IOException {
        Map<String, List<Pair<String, String>>> tasks = new LinkedHashMap<>();
        String line;
        while ((line = reader.readLine()) != null) {
            Matcher m = TASK_LINE.matcher(line);
            if (!m.matches())
                continue;
            String project = m.group(1).isEmpty() ? "root" : m.group(1).substring(1).replace(':', '/');
            String task = m.group(2);
            String outcome = m.group(3) == null ? "SUCCESS" : m.group(3);
            List<Pair<String, String>> projectTasks = tasks.computeIfAbsent(project, p -> new ArrayList<>());
            // Gradle 4.4.1 prints a task again, with its label, when other output came between
            // its start and its end: the later line holds the outcome.
            int seen = indexOfTask(projectTasks, task);
            if (seen < 0)
                projectTasks.add(Pair.of(task, outcome));
            else
                projectTasks.set(seen, Pair.of(task, outcome));
        }
        return tasks;
    }

    private static int indexOfTask(List<Pair<String, String>> projectTasks, String task) {
        for (int i = 0; i < projectTasks.size(); i++) {
            if (projectTasks.get(i).getLeft().equals(task))
                return i;
        }
        return -1;
    }

    private static List<Pair<Path, Map<String, String>>> parseJavaVersions(BufferedReader reader)
            throws IOException {
        List<Pair<Path, Map<String, String>>> versions = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            Matcher m = COMPILER_LINE.matcher(line);
            if (m.matches())
                versions.add(Pair.of(Path.of(m.group(2)), Map.of("compilerJdkVersion", m.group(1))));
        }
        return versions;
    }
}
