/*
 * Hands out increasing counts, starting at 1 on the first call.
 */
package org.miberel.sample.sub;

public class Counter {
    private int count;

    public int next() {
        return ++count;
    }
}
