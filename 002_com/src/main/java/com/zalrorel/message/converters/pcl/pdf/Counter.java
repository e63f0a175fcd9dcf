/*
 * Hands out successive ints, 1, 2, 3 and on, from one count.
 */
package com.zalrorel.message.converters.pcl.pdf;

/**
 * Simple counter.
 */
public class Counter {

    private int count = 0;

    public int increment() {
        return ++count;
    }

}
