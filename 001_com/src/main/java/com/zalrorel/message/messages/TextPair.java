/*
 * Immutable serializable holder for two strings fixed at construction; either may be null, since
 * the constructor stores what it receives without checks.
 */
package com.zalrorel.message.messages;

import java.io.Serializable;

public class TextPair implements Serializable {
    private final String first;
    private final String second;

    public TextPair(String first, String second) {
        super();
        this.first = first;
        this.second = second;
    }

    /**
     * @return the second
     */
    public String getSecond() {
        return second;
    }

    /**
     * @return the first
     */
    public String getFirst() {
        return first;
    }
}
