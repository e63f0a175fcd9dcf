package com.zalrorel.message.converters.pcl.pdf;

import java.util.ArrayList;

/**
 * Holds a start and a length, plus integer values kept in insertion order.
 */
public class PageInfo
{
  private int start;
  private int length;
  
  ArrayList<Integer> values = new ArrayList<Integer>();

  /**
   * @return the start
   */
  public int getStart()
  {
    return start;
  }

  /**
   * @param start
   *          the start to set
   */
  public void setStart(int start)
  {
    this.start = start;
  }

  /**
   * @return the length
   */
  public int getLength()
  {
    return length;
  }

  /**
   * @param length
   *          the length to set
   */
  public void setLength(int length)
  {
    this.length = length;
  }

  public void addValue(Integer value)
  {
    values.add(value);    
  }
  
  public int getValueCount()
  {
    return values.size();
  }

  /**
   * Requires 0 <= i < getValueCount(), otherwise it throws IndexOutOfBoundsException.
   */
  public Integer getValue(int i)
  {
    return values.get(i);
  }
}
