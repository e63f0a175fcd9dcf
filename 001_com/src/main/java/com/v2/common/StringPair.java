/*
 * Mutable pair of strings that can be cloned, compared by value, and turned into text or a
 * two-element array. It is unrelated to Pair, so a StringPair never equals a Pair.
 */
package com.v2.common;

import java.io.Serializable;

public class StringPair implements Serializable, Cloneable {
    private String first;
    private String second;


    public StringPair() {
    }

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public StringPair clone() {
        try {
            // Shallow copy via Object.clone; implementing Cloneable means the AssertionError
            // branch is never reached.
            return (StringPair) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getFirst() {
        return first;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public String getSecond() {
        return second;
    }

    public String toString() {
        // Example: (a, b) renders as a, then a colon and newline, then b; a null component prints
        // as null.
        return new StringBuilder().append(first).append(":\n").append(second).toString();

    }

    public String toArrowString() {
        return first + "<->" + second;

    }

    public boolean equals(Object object) {
        if (!(object instanceof StringPair))
            return false;

        StringPair otherPair = (StringPair) object;
        return (first == otherPair.first || (first != null && first.equals(otherPair.first))) && (second == otherPair.second || (second != null && second.equals(otherPair.second)));


    }

    public int hashCode() {
        // Summing makes (a, b) and (b, a) collide, though equals tells them apart.
        return (null == first ? 0 : first.hashCode()) + (null == second ? 0 : second.hashCode());
    }

    public String[] toArray() {
        return new String[]{first, second};
    }
}
