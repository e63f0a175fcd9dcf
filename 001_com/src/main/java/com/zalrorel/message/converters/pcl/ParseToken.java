/*
 * Pairs a command letter with the flag that stops the parse loops reading a group.
 */
package com.zalrorel.message.converters.pcl;

public class ParseToken {
    char code;
    boolean terminated;

    ParseToken(char code, boolean terminated) {
        this.code = code;
        this.terminated = terminated;
    }
}
