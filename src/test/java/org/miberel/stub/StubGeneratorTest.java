/*
 * Exercises StubGenerator on small projects written into a JUnit temporary folder, then reads the
 * generated stub back as text. The tests expect Java sources reduced to signatures, other files
 * copied verbatim, the project's build directory left out, and the stub placed in a folder named
 * after the project. Keep rules must leave chosen files, classes, methods, annotated members and
 * imports whole. The tests also expect errors for a destination beside the project and for a
 * missing project.
 */
package org.miberel.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StubGeneratorTest {
    /**
     * The rule gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates missing parent directories first, since Files.writeString does not, and returns the
     * written path.
     */
    private Path write(Path root, String file, String text) throws IOException {
        Path path = root.resolve(file);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, text);
    }

    private String read(Path stub, String file) throws IOException {
        return Files.readString(stub.resolve(file));
    }

    @Test
    public void stubsJavaSourcesCopiesTheRestAndSkipsBuild() throws IOException {
        Path project = tmp.newFolder("app").toPath();
        write(project, "build.gradle", "apply plugin: 'java'\n");
        write(project, "build/stale.txt", "old");
        write(project, "src/main/java/com/acme/App.java", "package com.acme;\n\nimport java.util.List;\n\n"
                + "public class App {\n    private List<String> names;\n\n    public App() {\n        names = List.of();\n    }\n\n"
                + "    public int size() {\n        return names.size();\n    }\n\n"
                + "    public static void main(String[] args) {\n        System.out.println(args.length);\n    }\n}\n");
        write(project, "src/test/java/com/acme/AppTest.java", "package com.acme;\n\nimport static org.junit.Assert.assertEquals;\n\n"
                + "import org.junit.Test;\n\npublic class AppTest {\n    @Test\n    void counts() throws Exception {\n"
                + "        assertEquals(0, new App().size());\n    }\n}\n");
        Path out = tmp.newFolder("out").toPath();
        // A path relative to the working directory, as a user may give it.
        String relativeProject = Path.of("").toAbsolutePath().relativize(project).toString();

        StubGenerator.from(relativeProject).to(out.toString()).generate();

        // The stub lands in out/app, a folder named after the project's last path element.
        Path stub = out.resolve("app");
        assertEquals("apply plugin: 'java'\n", read(stub, "build.gradle"));
        // The project's build directory, with its stale file, must not be copied.
        assertFalse(Files.exists(stub.resolve("build")));
        // The expected App keeps only main, with its body emptied to {}, and loses the field, the
        // constructor, size and the import.
        assertEquals("package com.acme;\n\npublic class App {\n\n    public static void main(String[] args) {}\n}\n",
                read(stub, "src/main/java/com/acme/App.java"));
        // The test method keeps @Test and gets an empty body, becoming public and losing its
        // throws clause; the static import of assertEquals is dropped.
        assertEquals("package com.acme;\n\nimport org.junit.Test;\n\npublic class AppTest {\n\n    @Test\n    public void counts() {}\n}\n",
                read(stub, "src/test/java/com/acme/AppTest.java"));
    }

    @Test
    public void toRefusesADestinationBesideTheProject() throws IOException {
        Path project = tmp.newFolder("app").toPath();
        // The folder root is the project's parent, so the destination sits beside the project and
        // to itself must throw, before generate is ever called.
        assertThrows(IllegalStateException.class,
                () -> StubGenerator.from(project.toString()).to(tmp.getRoot().toString()));
    }

    @Test
    public void aTrailingSlashOrAFolderNamedBuildAboveTheProjectChangesNothing() throws IOException {
        // The project sits under a folder named build, yet only its own build directory may be
        // left out.
        Path project = tmp.newFolder("build", "app").toPath();
        write(project, "build.gradle", "apply plugin: 'java'\n");
        write(project, "build/libs/app.jar", "stale");
        Path out = tmp.newFolder("out").toPath();
        // A file already present in the output directory must survive generation.
        write(out, "mine.txt", "kept");

        // The trailing slash must not change the stub's folder name, which stays app.
        StubGenerator.from(project + "/").to(out.toString()).generate();

        assertEquals("kept", read(out, "mine.txt"));
        assertEquals("apply plugin: 'java'\n", read(out, "app/build.gradle"));
        assertFalse(Files.exists(out.resolve("app/build")));
    }

    @Test
    public void generateFailsOnAMissingProject() {
        String missing = tmp.getRoot().toPath().resolve("missing").toString();
        // No destination is set; the missing source alone must raise UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> StubGenerator.from(missing).generate());
    }

    @Test
    public void keepRulesKeepTheirPartsWhole() throws IOException {
        Path project = tmp.newFolder("app").toPath();
        String keep = "package com.acme;\n\npublic class Keep {\n    int kept = 1;\n}\n";
        write(project, "src/main/java/com/acme/Keep.java", keep);
        write(project, "src/main/java/com/acme/Util.java",
                "package com.acme;\n\npublic class Util {\n    static int one() {\n        return 1;\n    }\n}\n");
        write(project, "src/main/java/com/acme/App.java", "package com.acme;\n\nimport java.util.List;\nimport java.util.Map;\n\n"
                + "public class App {\n    int add(int a, int b) {\n        return a + b;\n    }\n\n    int sub(int a, int b) {\n        return a - b;\n    }\n\n"
                + "    @Keep\n    static class Marked {\n        int value = 2;\n    }\n}\n");
        Path out = tmp.newFolder("out").toPath();

        // Each kind of keep rule is given once: a file glob, a class regex with escaped dots, a
        // Type::method signature, an annotation simple name and an exact import.
        StubGenerator.from(project.toString()).to(out.toString())
                .keepFile("**/Keep.java").keepClass("com\\.acme\\.Util").keepMethod("App::add")
                .keepAnnotation("Keep").keepImport("java.util.List")
                .generate();

        Path stub = out.resolve("app/src/main/java/com/acme");
        // Keep.java matches the file glob and must come out unchanged.
        assertEquals(keep, read(stub, "Keep.java"));
        // Util matches the class rule, so its method keeps its body.
        assertTrue(read(stub, "Util.java").contains("static int one() {\n        return 1;\n    }"));
        String app = read(stub, "App.java");
        assertTrue(app, app.contains("import java.util.List;") && !app.contains("import java.util.Map;"));
        // add matches App::add and keeps its body, while sub, matched by no rule, must disappear
        // entirely.
        assertTrue(app, app.contains("int add(int a, int b) {\n        return a + b;\n    }") && !app.contains("sub("));
        // The nested class annotated @Keep keeps its field initializer.
        assertTrue(app, app.contains("@Keep\n    static class Marked {") && app.contains("int value = 2;"));
    }
}
