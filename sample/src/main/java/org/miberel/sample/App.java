/*
 * Builds a greeting that puts "Hello, " before the given names joined by " and "; main greets the
 * command-line arguments.
 */
package org.miberel.sample;

import java.util.List;

public class App {
    private final List<String> names;

    public App(List<String> names) {
        this.names = names;
    }

    public String greet() {
        return "Hello, " + String.join(" and ", names);
    }

    public static void main(String[] args) {
        System.out.println(new App(List.of(args)).greet());
    }
}
