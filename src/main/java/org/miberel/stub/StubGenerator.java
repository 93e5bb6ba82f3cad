/*
 * Builds a stub copy of a Java project in an output directory. Files matched by a keep rule are
 * copied unchanged, as are non-Java files and files under buildSrc, gradle, .gradle or .idea.
 * Gradle build output beside a build script is skipped. Every other .java file is parsed with
 * JavaParser and rewritten: types lose supertypes, type parameters, annotations and ordinary
 * members, and keep only nested types, main methods with empty bodies and test methods turned into
 * empty public @Test methods, unless a keep rule protects them. The builder calls only record
 * settings in fields, and generate later reads them during one walk of the source tree. Optional
 * error injection adds a method holding a chosen statement to the first class of a given file.
 */
package org.miberel.stub;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.AnnotationDeclaration;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.RecordDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.MarkerAnnotationExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithMembers;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.printer.PrettyPrinter;
import com.github.javaparser.printer.configuration.Indentation;
import com.github.javaparser.printer.configuration.PrettyPrinterConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Configured fluently: from creates the instance, to and the inject and keep methods store
 * settings, and generate reads them all; nothing touches the disk before generate.
 */
public class StubGenerator {
    private String projectPath = "";
    private String projectName = "";
    /**
     * Keys are absolute path strings built by resolving the given path against projectPath, and
     * values are the statement text to inject. A second inject call for the same file replaces the
     * first. The lookup in copyProjectStructure compares exact strings, so a path such as
     * src/A.java matches while ./src/A.java yields a different key.
     */
    private Map<String, String> errorInjectedFiles = new HashMap<>();
    private List<Path> entryPoints = new ArrayList<>();
    /**
     * Stays null until to sets it or generate creates a temporary directory; generate stores its
     * choice here, so a later generate call reuses and first empties that directory.
     */
    private Path tmpPath = null;
    /**
     * Holds the file, class, method, annotation and import keep rules; each is consulted at a
     * different stage of copying and stubbing.
     */
    private final KeepRuleEngine rules = new KeepRuleEngine();

    private StubGenerator(String projectPath) {
        this.projectPath = projectPath;
        // Name of the project folder: "/a/b/proj", "/a/b/proj/" and "proj/." give "proj".
        this.projectName = Paths.get(projectPath).toAbsolutePath().normalize().getFileName().toString();
    }

    /*
     * ctor
     */
    public static StubGenerator from(String projectPath) {
        // The path is not checked here; a relative path stays relative for the walk in generate,
        // while projectName is taken from its absolute form.
        return new StubGenerator(projectPath);
    }

    /*
     * stub file destination
     */
    public StubGenerator to(String tmpPath) {
        Path resolvedPath = Path.of(tmpPath).resolve(this.projectName);
        Path originalPath = Path.of(this.projectPath).toAbsolutePath().normalize();
        Path parentOfOutput = resolvedPath.toAbsolutePath().normalize().getParent();
        // Only the direct parents are compared. For project /w/proj, to("/w") gives output /w/proj
        // with parent /w, equal to the project's parent, and this throws; to("/tmp") gives
        // /tmp/proj and is accepted.
        if (parentOfOutput != null && parentOfOutput.equals(originalPath.getParent())) {
            throw new IllegalStateException(
                "The output destination is in the same directory hierarchy as the original project, risking overwrite: "
                + resolvedPath);
        }
        // generate deletes everything under this path before writing, so it must not point at data
        // to keep.
        this.tmpPath = resolvedPath;
        return this;
    }

    /*
     * Set files where compile(javac) errors will be injected
     */
    public StubGenerator injectCompileError(String filePath) {
        // The text is not valid Java; it is printed as a statement in the injected method, so
        // javac rejects the stub file.
        this.errorInjectedFiles.put(Paths.get(projectPath).resolve(filePath).toAbsolutePath().toString(),
                "this is invalid syntax");
        return this;
    }

    /*
     * Set files where runtime errors will be injected
     */
    public StubGenerator injectRuntimeError(String filePath) {
        // Not marked @Test; besides the injected method it is also appended to each main of the
        // file, so running the stub's main throws.
        this.errorInjectedFiles.put(Paths.get(projectPath).resolve(filePath).toAbsolutePath().toString(),
                "throw new RuntimeException(\"Injected runtime error\")");
        return this;
    }

    /*
     * Set files where test failures will be injected
     */
    public StubGenerator injectTestFailure(String filePath) {
        // Its text contains "Assertion", so the injected method gets @Test and the file counts as
        // a test file when imports are filtered.
        this.errorInjectedFiles.put(Paths.get(projectPath).resolve(filePath).toAbsolutePath().toString(),
                "throw new AssertionError(\"Injected assertion error\")");
        return this;
    }

    /**
     * Each file's path relative to the project root is tested against the glob during copying; a
     * match copies the file byte for byte, even a .java file.
     */
    public StubGenerator keepFile(String glob) {
        this.rules.addFileRule(glob);
        return this;
    }

    /**
     * Tested against each type's fully qualified name, or its simple name when none can be
     * derived; a matching type keeps its header and all members, while its nested types are still
     * judged on their own.
     */
    public StubGenerator keepClass(String regexFqn) {
        this.rules.addClassRule(regexFqn);
        return this;
    }

    /**
     * Matched against strings of the form TypeSimpleName::methodName, such as Foo::bar, so all
     * overloads of a name share one signature; a matching method keeps its body, annotations and
     * parameters.
     */
    public StubGenerator keepMethod(String regexSig) {
        this.rules.addMethodRule(regexSig);
        return this;
    }

    public StubGenerator keepAnnotation(String annoSimpleName) {
        this.rules.addAnnotationRule(annoSimpleName);
        return this;
    }

    /**
     * Imports passing this rule survive the import filtering in generateStubContent in both test
     * and non-test files.
     */
    public StubGenerator keepImport(String importName) {
        this.rules.addImportRule(importName);
        return this;
    }

    /*
     * Generate a project
     */
    public StubProject generate() {
        Path sourceDir = Paths.get(this.projectPath);
        try {
            // Without a destination, a fresh temporary directory whose name starts with the
            // project name is created and remembered.
            if (this.tmpPath == null) {
                this.tmpPath = Files.createTempDirectory(this.projectName);
            } else {
                // Stale output from an earlier run would otherwise remain beside the new stubs.
                deleteDirectory(this.tmpPath);
                Files.createDirectories(this.tmpPath);
            }
            copyProjectStructure(sourceDir, this.tmpPath);
        } catch (IOException e) {
            // Only IOExceptions from the directory setup or the walk itself arrive here; those
            // raised per file are already wrapped as UncheckedIOException and pass through
            // unchanged, as do parse errors.
            throw new UncheckedIOException("Failed to create stub project", e);
        }
        return new StubProject(this.tmpPath);
    }

    private void copyProjectStructure(Path sourceDir, Path targetDir) throws IOException {
        // Gathered in a separate walk first, so skipping a build directory does not depend on
        // whether the walk reaches it before or after its build script.
        Set<Path> buildScriptDirs = collectBuildScriptDirs(sourceDir);
        try (Stream<Path> paths = Files.walk(sourceDir)) {
            paths.forEach(source -> {
                try {
                    Path relativePath = sourceDir.relativize(source);
                    Path target = targetDir.resolve(relativePath.toString());

                    // A skipped build directory gets no target directory, and every entry below it
                    // holds the same segment, so the whole subtree is left out.
                    if (isInBuildDirWithBuildScript(source, buildScriptDirs)) {
                        return;
                    }
                    // Files.walk visits a directory before its entries, so each file's target
                    // parent exists by the time it is written.
                    if (Files.isDirectory(source)) {
                        Files.createDirectories(target);
                        return;
                    }
                    // Checked before the extension test, so a kept .java file is copied as it is
                    // instead of being stubbed.
                    if (rules.keepFile(relativePath)) {
                        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                        return;
                    }

                    // The buildSrc check matches that folder anywhere in the path, while gradle,
                    // .gradle and .idea are matched only directly under the project root.
                    if (!source.toString().endsWith(".java")
                            || source.toAbsolutePath().toString().contains(File.separator + "buildSrc" + File.separator)
                            || source.toAbsolutePath().startsWith(sourceDir.resolve("gradle").toAbsolutePath())
                            || source.toAbsolutePath().startsWith(sourceDir.resolve(".gradle").toAbsolutePath())
                            || source.toAbsolutePath().startsWith(sourceDir.resolve(".idea").toAbsolutePath())) {
                        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                        return;
                    }

                    String absPath = source.toAbsolutePath().toString();
                    // Null when no inject call named this file, which leaves the stub without an
                    // injected method.
                    String injectedError = this.errorInjectedFiles.get(absPath);
                    String stubContent = generateStubContent(source, injectedError);
                    Files.writeString(target, stubContent);

                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    private Set<Path> collectBuildScriptDirs(Path sourceDir) throws IOException {
        Set<Path> buildScriptDirs = new HashSet<>();
        try (Stream<Path> paths = Files.walk(sourceDir)) {
            paths.forEach(path -> {
                if (Files.isRegularFile(path) &&
                        (path.getFileName().toString().equals("build.gradle") ||
                                path.getFileName().toString().equals("build.gradle.kts"))) {
                    // Absolute, as isInBuildDirWithBuildScript compares absolute paths.
                    buildScriptDirs.add(path.toAbsolutePath().getParent());
                }
            });
        }
        return buildScriptDirs;
    }

    /**
     * Each "/build/" in the absolute path is checked: for /w/app/build/classes/A.class the prefix
     * /w/app must hold a build script for the file to be skipped, so a project kept under a folder
     * named build is still copied. A path ending in "/build" is tested against its parent, so the
     * build directory itself is skipped too.
     */
    private boolean isInBuildDirWithBuildScript(Path source, Set<Path> buildScriptDirs) {
        // Both this string and the set entries are absolute, so a relative project path still
        // matches.
        String pathStr = source.toAbsolutePath().toString();
        String buildSegment = File.separator + "build" + File.separator;
        int buildIndex = pathStr.indexOf(buildSegment);
        while (buildIndex != -1) {
            String projectDirStr = pathStr.substring(0, buildIndex);
            Path projectDir = Paths.get(projectDirStr);
            if (buildScriptDirs.contains(projectDir))
                return true;
            // Searching from one past the current hit finds the next segment: for
            // /w/build/app/build/x the prefixes /w and then /w/build/app are tried.
            buildIndex = pathStr.indexOf(buildSegment, buildIndex + 1);
        }
        if (pathStr.endsWith(File.separator + "build")) {
            Path projectDir = source.toAbsolutePath().getParent();
            return buildScriptDirs.contains(projectDir);
        }
        return false;
    }

    private void deleteDirectory(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                // Reverse order sorts each path after its children, so directories are empty by
                // the time they are deleted; File::delete reports failure only through its
                // unchecked return value.
                paths.sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            }
            // The root was part of the walk; if anything inside could not be removed,
            // deleteIfExists throws because the directory is not empty.
            Files.deleteIfExists(dir);
        }
    }

    private String generateStubContent(Path sourceFile, @Nullable String injectedError)
            throws IOException {
        // The raw text is also used afterwards to detect the indentation style to print with.
        String originalContent = Files.readString(sourceFile);
        ParserConfiguration config = new ParserConfiguration()
                .setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_21);
        JavaParser parser = new JavaParser(config);
        // Any parse failure aborts the whole generate run with this RuntimeException.
        CompilationUnit cu = parser.parse(originalContent)
                .getResult()
                .orElseThrow(() -> new RuntimeException("Parse error in " + sourceFile));
        cu.getPackageDeclaration().ifPresent(pd -> {
            // Package annotations are dropped like all other annotations, so their imports are not
            // needed.
            pd.getAnnotations().clear();
            pd.removeComment();
        });
        // findAll covers nested types too; the processors keep nested members, which are then
        // visited here and stubbed on their own.
        cu.findAll(ClassOrInterfaceDeclaration.class).forEach(decl -> {
            if (decl.isInterface())
                processInterface(decl);
            else
                processClass(decl);
        });
        cu.findAll(AnnotationDeclaration.class).forEach(this::processAnnotation);
        cu.findAll(EnumDeclaration.class).forEach(this::processEnum);
        cu.findAll(RecordDeclaration.class).forEach(this::processRecord);
        // The injected method goes into the first class or interface in the tree. A file holding
        // only enums, records or annotations gets no injection. The text is printed as it is, not
        // parsed, so the compile-error text survives; the printer ends it with a semicolon.
        if (injectedError != null) {
            // Built only after the types are processed, so processClassBodyDeclaration never sees
            // it and cannot drop it as an ordinary method; main bodies are already empty, so the
            // statement appended below becomes their only statement.
            MethodDeclaration injected = new MethodDeclaration();
            injected.setModifiers(Modifier.Keyword.PUBLIC);
            injected.setType("void");
            injected.setName("__injectedError");
            BlockStmt body = new BlockStmt();
            body.addStatement(new NameExpr(injectedError));
            injected.setBody(body);
            // Only the test-failure text contains "Assertion", so only that variant is marked
            // @Test and runs as a test. The others also go at the end of each main of the file,
            // so the stub's main throws the runtime error.
            if (injectedError.contains("Assertion"))
                injected.addAnnotation("Test");
            else
                cu.findAll(MethodDeclaration.class, this::isMainMethod)
                        .forEach(m -> m.getBody().ifPresent(b -> b.addStatement(new NameExpr(injectedError))));
            cu.findFirst(ClassOrInterfaceDeclaration.class)
                    .ifPresent(cls -> cls.addMember(injected));
        }
        // The injected test-failure method counts too, since it carries @Test.
        boolean hasTest = cu.findAll(MethodDeclaration.class).stream().anyMatch(this::isTestMethod);
        if (!hasTest) {
            // In a non-test file no annotations remain on stubbed types, so only imports passing a
            // keep rule stay.
            List<ImportDeclaration> keptImports = cu.getImports().stream()
                    .filter(imp -> rules.keepImport(imp.getNameAsString()))
                    .collect(Collectors.toList());
            cu.setImports(NodeList.nodeList(keptImports));
        } else {
            // Identifiers only: @org.junit.jupiter.api.Test and @Test both yield Test.
            Set<String> usedSimpleNames = cu.findAll(AnnotationExpr.class).stream()
                    .map(a -> a.getName().getIdentifier())
                    .collect(Collectors.toSet());

            List<ImportDeclaration> filteredImports = cu.getImports().stream()
                    .filter(imp -> {
                        String importName = imp.getNameAsString();
                        if (rules.keepImport(importName))
                            return true;
                        if (imp.isAsterisk()) {
                            // A wildcard survives only as a JUnit package while some @Test
                            // remains; org.junit.jupiter.api.* is kept for that reason.
                            return importName.contains("junit") && usedSimpleNames.contains("Test");
                        }
                        // A single-type import stays when its last identifier names a remaining
                        // annotation, so import org.junit.jupiter.api.Test is kept for @Test.
                        String simpleName = imp.getName().getIdentifier();
                        return usedSimpleNames.contains(simpleName);
                    })
                    .sorted(Comparator.comparing(imp -> imp.getName().asString()))
                    .collect(Collectors.toList());
            cu.setImports(NodeList.nodeList(filteredImports));
        }
        Indentation.IndentType indentType = detectIndentType(originalContent);
        PrettyPrinterConfiguration cfg = new PrettyPrinterConfiguration();
        cfg.setIndentType(indentType);
        if (indentType == Indentation.IndentType.TABS) {
            // With tabs one unit is one tab per level; otherwise four spaces per level.
            cfg.setIndentSize(1);
        } else {
            cfg.setIndentSize(4);
        }
        cfg.setPrintComments(true);
        // Comments attached to kept nodes are printed, but Javadoc is not; comments on removed
        // members went with them.
        cfg.setPrintJavadoc(false);
        PrettyPrinter printer = new PrettyPrinter(cfg);
        String result = printer.print(cu);
        // Empty bodies printed across lines, such as a brace, a line break and a closing brace,
        // are joined to {}.
        result = result.replaceAll("\\{\\s*\\}", "{}");
        // Three or more line breaks become two, leaving at most one blank line; $1 repeats the
        // last captured break, so \r\n stays \r\n before normalisation.
        result = result.replaceAll("(?m)(\\r?\\n){3,}", "$1$1");
        // Strips trailing whitespace and joins with \n, so every line ending becomes \n.
        result = Arrays.stream(result.split("\\r?\\n"))
                .map(String::stripTrailing)
                .collect(Collectors.joining("\n"));
        // split drops trailing empty lines, so the joined text has no final newline and exactly
        // one is added.
        if (!result.endsWith("\n"))
            result = result + "\n";
        return result;
    }

    private void processClass(ClassOrInterfaceDeclaration cd) {
        // Falls back to the simple name when no qualified name can be derived, and keep rules then
        // see only that.
        String fqn = cd.getFullyQualifiedName().orElse(cd.getNameAsString());
        // A kept class is left as written, members included; its nested types are still processed
        // separately.
        if (this.rules.keepClass(fqn) || this.rules.keepAnnotated(cd))
            return;
        // Sealing goes together with the permits list, since subclasses lose their extends clauses
        // and javac rejects a sealed type without permitted subtypes.
        cd.getModifiers().removeIf(mod -> mod.getKeyword() == Modifier.Keyword.SEALED ||
                mod.getKeyword() == Modifier.Keyword.NON_SEALED);
        cd.getExtendedTypes().clear();
        cd.getImplementedTypes().clear();
        cd.getPermittedTypes().clear();
        // Type parameters are cleared along with the members that used them, so the header needs
        // none.
        cd.getTypeParameters().clear();
        cd.getAnnotations().clear();
        processClassBodyDeclaration(cd);
    }

    private void processInterface(ClassOrInterfaceDeclaration id) {
        String fqn = id.getFullyQualifiedName().orElse(id.getNameAsString());
        if (this.rules.keepClass(fqn) || this.rules.keepAnnotated(id))
            return;
        id.getAnnotations().clear();
        id.getModifiers().removeIf(mod -> mod.getKeyword() == Modifier.Keyword.SEALED ||
                mod.getKeyword() == Modifier.Keyword.NON_SEALED);
        id.getTypeParameters().clear();
        id.getExtendedTypes().clear();
        id.getPermittedTypes().clear();
        processClassBodyDeclaration(id);
    }

    private void processAnnotation(AnnotationDeclaration ad) {
        String fqn = ad.getFullyQualifiedName().orElse(ad.getNameAsString());
        if (this.rules.keepClass(fqn) || this.rules.keepAnnotated(ad))
            return;
        ad.getAnnotations().clear();
        ad.getModifiers().removeIf(mod -> mod.getKeyword() == Modifier.Keyword.SEALED ||
                mod.getKeyword() == Modifier.Keyword.NON_SEALED);
        // Annotation elements are not MethodDeclarations, so the body pass removes them and leaves
        // an empty annotation type.
        processClassBodyDeclaration(ad);
    }

    private void processEnum(EnumDeclaration ed) {
        String fqn = ed.getFullyQualifiedName().orElse(ed.getNameAsString());
        if (this.rules.keepClass(fqn) || this.rules.keepAnnotated(ed))
            return;
        ed.getAnnotations().clear();
        ed.getModifiers().removeIf(mod -> mod.getKeyword() == Modifier.Keyword.SEALED ||
                mod.getKeyword() == Modifier.Keyword.NON_SEALED);
        ed.getImplementedTypes().clear();
        // Example: in enum Op { ADD(1) { ... }, SUB(2) } ADD has a body, so both constants stay,
        // lose their arguments and have their bodies pruned; without any constant body all
        // constants are removed.
        boolean hasClassBody = ed.getEntries().stream()
                .anyMatch(entry -> !entry.getClassBody().isEmpty());
        if (hasClassBody) {
            ed.getEntries().forEach(entry -> {
                entry.getAnnotations().clear();
                // Constructors are removed by the body pass, so arguments would no longer match
                // any constructor.
                entry.getArguments().clear();
                processClassBodyDeclaration(entry.getClassBody());
            });
        } else {
            ed.getEntries().clear();
        }
        processClassBodyDeclaration(ed);
    }

    private void processRecord(RecordDeclaration rd) {
        String fqn = rd.getFullyQualifiedName().orElse(rd.getNameAsString());
        if (this.rules.keepClass(fqn) || this.rules.keepAnnotated(rd))
            return;
        rd.getAnnotations().clear();
        rd.getModifiers().removeIf(mod -> mod.getKeyword() == Modifier.Keyword.SEALED ||
                mod.getKeyword() == Modifier.Keyword.NON_SEALED);
        // The header becomes R(), so accessors and compact constructors have no components to
        // refer to, and the body pass drops them.
        rd.setParameters(new NodeList<>());
        rd.getImplementedTypes().clear();
        rd.getTypeParameters().clear();
        processClassBodyDeclaration(rd);
    }

    private void processClassBodyDeclaration(NodeWithMembers<?> type) {
        // Returning true drops the member: fields, constructors, initializers, annotation elements
        // and ordinary methods go; main, test and nested type declarations stay.
        type.getMembers().removeIf(member -> {
            if (member instanceof MethodDeclaration m) {
                // Uses the simple name of the enclosing type, so Outer.Inner::run is checked as
                // Inner::run.
                String sig = type.getNameAsString() + "::" + m.getNameAsString();
                if (this.rules.keepMethod(sig) || this.rules.keepAnnotated(m))
                    return false;
                if (isMainMethod(m)) {
                    // main keeps its signature but gets an empty body, and loses throws clauses,
                    // annotations and parameter modifiers such as final.
                    m.setBody(new BlockStmt(new NodeList<>()));
                    m.getAnnotations().clear();
                    m.getThrownExceptions().clear();
                    m.getParameters().forEach(p -> {
                        p.getAnnotations().clear();
                        p.getModifiers().clear();
                    });
                    return false;
                }
                if (isTestMethod(m)) {
                    retargetToPlainTest(m);
                    return false;
                }
            } else if (member instanceof ClassOrInterfaceDeclaration
                    || member instanceof EnumDeclaration
                    || member instanceof RecordDeclaration
                    || member instanceof AnnotationDeclaration) {
                return false;
            }
            return true;
        });
    }

    private boolean isMainMethod(MethodDeclaration m) {
        // Accepts only public static void main with one parameter of type String[] or String...;
        // the comparison is textual, so java.lang.String[] does not count.
        if (!m.getNameAsString().equals("main"))
            return false;
        if (!(m.isPublic() && m.isStatic()))
            return false;
        if (!m.getType().isVoidType())
            return false;
        if (m.getParameters().size() != 1)
            return false;
        Parameter p = m.getParameter(0);
        Type t = p.getType();
        boolean isArray = t.isArrayType() &&
                t.asArrayType().getComponentType().asString().equals("String");
        boolean isVarargs = p.isVarArgs() && t.asString().equals("String");
        return isArray || isVarargs;
    }

    private boolean isTestMethod(MethodDeclaration method) {
        // Names are compared as written: any annotation spelled Test counts whatever its package,
        // while others such as RepeatedTest do not, so those methods are removed.
        return method.getAnnotations().stream()
                .map(a -> a.getName().asString())
                .anyMatch(n -> n.equals("Test")
                        || n.equals("org.junit.Test")
                        || n.equals("org.junit.jupiter.api.Test")
                        || n.equals("ParameterizedTest")
                        || n.equals("org.junit.jupiter.params.ParameterizedTest"));
    }

    private Indentation.IndentType detectIndentType(String content) {
        // Only the first ten indented lines are counted; two-space indentation counts as neither
        // tabs nor spaces.
        String[] lines = content.split("\\r?\\n");
        int tabCount = 0;
        int spaceCount = 0;
        for (String line : lines) {
            if (line.startsWith("\t"))
                tabCount++;
            else if (line.startsWith("    "))
                spaceCount++;
            if (tabCount + spaceCount >= 10)
                break;
        }
        // A file without tab- or four-space-indented lines, and any tie, results in tabs; six tab
        // lines against four space lines also gives tabs.
        if (tabCount == 0 && spaceCount == 0)
            return Indentation.IndentType.TABS;
        return (tabCount >= spaceCount) ? Indentation.IndentType.TABS
                : Indentation.IndentType.SPACES;
    }

    /**
     * Used for enum constant bodies; unlike the other overload it consults no keep rules, so only
     * main, test and nested type members survive.
     */
    private void processClassBodyDeclaration(NodeList<BodyDeclaration<?>> members) {
        members.removeIf(member -> {
            if (member instanceof MethodDeclaration m) {
                if (isMainMethod(m)) {
                    m.setBody(new BlockStmt(new NodeList<>()));
                    m.getAnnotations().clear();
                    m.getThrownExceptions().clear();
                    m.getParameters().forEach(p -> {
                        p.getAnnotations().clear();
                        p.getModifiers().clear();
                    });
                    return false;
                }
                if (isTestMethod(m)) {
                    retargetToPlainTest(m);
                    return false;
                }
            } else if (member instanceof ClassOrInterfaceDeclaration
                    || member instanceof EnumDeclaration
                    || member instanceof RecordDeclaration
                    || member instanceof AnnotationDeclaration) {
                return false;
            }
            return true;
        });
    }

    private static boolean hasImportEq(CompilationUnit cu, String qname) {
        // Exact name match; the static and wildcard flags are ignored.
        return cu.getImports().stream().anyMatch(i -> i.getNameAsString().equals(qname));
    }

    private static void addImportOnce(CompilationUnit cu, String qname) {
        if (!hasImportEq(cu, qname)) {
            cu.addImport(qname);
        }
    }

    private static boolean isAnnoNamed(AnnotationExpr a, String... names) {
        String s = a.getName().asString();
        for (String n : names) {
            if (s.equals(n))
                return true;
        }
        return false;
    }

    private static boolean hasParameterizedTest(MethodDeclaration m) {
        return m.getAnnotations().stream()
                .anyMatch(a -> isAnnoNamed(a, "ParameterizedTest", "org.junit.jupiter.params.ParameterizedTest"));
    }

    /**
     * True if any import lies in the Jupiter params package, even one for a method that is not
     * parameterized.
     */
    private static boolean isJupiterParamsCU(CompilationUnit cu) {
        return cu.getImports().stream()
                .anyMatch(i -> i.getNameAsString().startsWith("org.junit.jupiter.params."));
    }

    private void retargetToPlainTest(MethodDeclaration m) {
        // Read before the annotations are cleared, as that removes the evidence.
        boolean wasParam = hasParameterizedTest(m);
        m.getAnnotations().clear();
        m.addAnnotation(new MarkerAnnotationExpr("Test"));
        // The method is still attached to its tree here, so its compilation unit can be reached;
        // this runs before the import filtering in generateStubContent, which then keeps the
        // Jupiter Test import for the new @Test.
        m.findCompilationUnit().ifPresent(cu -> {
            // Only adjust imports for parameterized tests or Jupiter params files
            if (wasParam || isJupiterParamsCU(cu)) {
                // Converted files end up with org.junit.jupiter.api.Test, swapping out
                // org.junit.Test unless the Jupiter import is already present.
                boolean hasJupiterTest = hasImportEq(cu, "org.junit.jupiter.api.Test");
                boolean hasJunit4Test = hasImportEq(cu, "org.junit.Test");
                if (!hasJupiterTest) {
                    // Remove JUnit4 import if present
                    if (hasJunit4Test) {
                        cu.getImports().removeIf(i -> i.getNameAsString().equals("org.junit.Test"));
                    }
                    // Add Jupiter Test import once
                    addImportOnce(cu, "org.junit.jupiter.api.Test");
                }
                // Remove any Jupiter param imports
                cu.getImports().removeIf(i -> i.getNameAsString().startsWith("org.junit.jupiter.params."));
            }
        });
        // Replaces every modifier, so static or private are dropped and only public remains.
        m.setModifiers(Modifier.Keyword.PUBLIC);
        m.setType("void");
        // Parameterized tests got their arguments from the cleared sources; a plain @Test method
        // must take none.
        m.getParameters().clear();
        m.getTypeParameters().clear();
        m.getThrownExceptions().clear();
        m.setBody(new BlockStmt(new NodeList<>()));
    }
}
