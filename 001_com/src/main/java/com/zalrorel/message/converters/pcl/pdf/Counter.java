/*
 * Hands out increasing ids starting at 1, because next pre-increments the stored count.
 */
package com.zalrorel.message.converters.pcl.pdf;

public class Counter
{
  private int count=0;
  
  public int next()
  {
    return ++count;
  }
}
