/*
 * Keeps long values under Integer keys in ascending key order, so iterateValues yields values
 * sorted by key, e.g. keys 5, 2, 9 give the values for 2, 5, 9. Putting a key again replaces its
 * earlier value.
 */
package com.zalrorel.message.converters.pcl.pdf;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * A TreeMap of long values which are keyed by Integers.
 */
public class SortedLongMap {

    private final TreeMap<Integer, Long> map = new TreeMap(new IntegerComparator());

    public void put(Integer key, long value) {
        map.put(key, value);
    }

    public int size2() {
        return map.keySet().size();
    }

    public Iterator<Long> iterateValues() {
        return map.values().iterator();
    }

    static class IntegerComparator implements Comparator {

        public int compareKeys(Integer left, Integer right) {
            return left.compareTo(right);
        }

        @Override
        public int compare(Object left, Object right) {
            // Casts both arguments to Integer; a key of any other type throws ClassCastException.
            return compareKeys((Integer) left, (Integer) right);
        }
    }
}
