package com.zalrorel.viperclients.common.utils;

/**
 * Unchecked casts in one place, so callers need no @SuppressWarnings.
 */
public final class Generic {

    private Generic() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object o) {
        return (T) o;
    }
}
