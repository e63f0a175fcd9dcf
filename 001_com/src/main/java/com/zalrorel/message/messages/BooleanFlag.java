/*
 * Immutable serializable wrapper around one boolean, fixed in the constructor and read through
 * getFlag.
 */
package com.zalrorel.message.messages;

import java.io.Serializable;

public class BooleanFlag implements Serializable {
    private final boolean flag;

    public BooleanFlag(boolean flag) {
        super();
        this.flag = flag;
    }

    /**
     * @return the flag
     */
    public boolean getFlag() {
        return flag;
    }
}
