/*
 * Maps integer keys to long offsets kept in ascending key order, so valueIterator yields offsets
 * sorted by key whatever the insertion order. A repeated key replaces its earlier offset.
 */
package com.zalrorel.message.converters.pcl.pdf;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

public class OffsetMap
{
  private final TreeMap<Integer, Long> offsets = new TreeMap<Integer, Long>(new IntegerComparator());

  public void put(Integer i, long j)
  {
    offsets.put(i,j);
  }

  public int size2()
  {
    return offsets.keySet().size();
  }

  public Iterator<Long> valueIterator()
  {
    return offsets.values().iterator();
  }
  
  static class IntegerComparator implements Comparator<Integer>
  {

    public int compare(Integer o1, Integer o2)
    {      
      // Natural Integer order; a null key throws NullPointerException here.
      return o1.compareTo( o2 );
    }
    
  }
}
