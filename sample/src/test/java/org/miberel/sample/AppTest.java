/*
 * Checks that greet joins two names with " and " after "Hello, ".
 */
package org.miberel.sample;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class AppTest {
    @Test
    public void greetsEveryName() {
        assertEquals("Hello, Ada and Alan", new App(List.of("Ada", "Alan")).greet());
    }
}
