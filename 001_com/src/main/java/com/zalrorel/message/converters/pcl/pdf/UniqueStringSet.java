/*
 * Collects strings with duplicates dropped; iteration follows HashSet order, not insertion order.
 */
package com.zalrorel.message.converters.pcl.pdf;

import java.util.HashSet;
import java.util.Iterator;

public class UniqueStringSet
{
  private final HashSet<String> strings = new HashSet<String>();
  
  public void add( String str )
  {
    strings.add(str);
  }
  
  public Iterator<String> iterator()
  {
    return strings.iterator();
  }

  
}
