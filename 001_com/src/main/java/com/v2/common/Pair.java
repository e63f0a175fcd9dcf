/*
 * Mutable, serializable holder of two values of any types. equals compares both components with
 * null-aware equals, and hashCode adds their hashes, so (a, b) and (b, a) hash alike.
 */
package com.v2.common;

import java.io.Serializable;

public class Pair<T1,T2> implements Serializable {
    protected T1 first;
    protected T2 second;


    public Pair() {
        this(null, null);
    }

    public Pair(T1 first, T2 second) {
        this.first = first;
        this.second = second;
    }

    public void setFirst(T1 first) {
        this.first = first;
    }

    public T1 getFirst() {
        return first;
    }

    public void setSecond(T2 second) {
        this.second = second;
    }

    public T2 getSecond() {
        return second;
    }

    /**
     * Shows only the first component; a pair (null, x) prints as null.
     */
    public String toString() {
        return String.valueOf(first);
    }


    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof Pair)) return false;

        Pair pair = (Pair)object;
        // Both sides null counts as equal, and any subclass of Pair can match.
        return (first == null && pair.getFirst() == null ||
                first != null && pair.getFirst() != null && first.equals(pair.getFirst())) &&
               (second == null && pair.getSecond() == null ||
                second != null && pair.getSecond() != null && second.equals(pair.getSecond()));
    }

    public int hashCode() {
        return (null== first ? 0 : first.hashCode()) +
               (null== second ? 0 : second.hashCode()) ;
    }
}
