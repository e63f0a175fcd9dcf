/*
 * Collects distinct strings; adding a duplicate has no effect, and iteration order does not follow
 * insertion.
 */
package com.zalrorel.message.converters.pcl.pdf;

import java.util.HashSet;
import java.util.Iterator;

/**
 * A HashSet of Strings.
 */
public class StringSet {

    private final HashSet<String> values = new HashSet();

    public void add(String value) {
        values.add(value);
    }

    public Iterator<String> iterator() {
        return values.iterator();
    }

}
