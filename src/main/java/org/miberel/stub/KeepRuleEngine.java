/*
 * Holds five independent rule lists that the add methods fill and the keep methods query; with no
 * rules added, every query answers false. File rules are globs. Class and method rules are regular
 * expressions that must match the whole string. Annotation and import rules are exact names held
 * in sets, so adding one twice has no effect.
 */
package org.miberel.stub;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import com.github.javaparser.ast.nodeTypes.NodeWithAnnotations;

/**
 * The keep rules of a StubGenerator: what is copied or kept whole instead of stubbed.
 */
public class KeepRuleEngine {
    private final List<PathMatcher> fileRules = new ArrayList<>();
    private final List<Pattern> classRules = new ArrayList<>();
    private final List<Pattern> methodRules = new ArrayList<>();
    private final Set<String> annotationRules = new HashSet<>();
    private final Set<String> importRules = new HashSet<>();

    /**
     * A glob in java.nio's "glob:" syntax, matched against the path relative to the project root.
     */
    public void addFileRule(String glob) {
        this.fileRules.add(FileSystems.getDefault().getPathMatcher("glob:" + glob));
    }

    public void addClassRule(String regexFqn) {
        // Pattern.compile rejects a malformed regex here, at add time, with a
        // PatternSyntaxException.
        this.classRules.add(Pattern.compile(regexFqn));
    }

    public void addMethodRule(String regexSig) {
        this.methodRules.add(Pattern.compile(regexSig));
    }

    public void addAnnotationRule(String annoSimpleName) {
        this.annotationRules.add(annoSimpleName);
    }

    public void addImportRule(String importName) {
        this.importRules.add(importName);
    }

    public boolean keepFile(Path relativePath) {
        return this.fileRules.stream().anyMatch(rule -> rule.matches(relativePath));
    }

    public boolean keepClass(String fqn) {
        return this.classRules.stream().anyMatch(rule -> rule.matcher(fqn).matches());
    }

    /**
     * The signature takes the form "SimpleTypeName::method".
     */
    public boolean keepMethod(String sig) {
        // matches() needs the whole signature, so the rule "App::add" keeps App::add but not
        // App::addAll.
        return this.methodRules.stream().anyMatch(rule -> rule.matcher(sig).matches());
    }

    public boolean keepAnnotated(NodeWithAnnotations<?> node) {
        // Only the identifier of each annotation's name is compared against the set.
        return node.getAnnotations().stream()
                .anyMatch(a -> this.annotationRules.contains(a.getName().getIdentifier()));
    }

    public boolean keepImport(String importName) {
        return this.importRules.contains(importName);
    }
}
