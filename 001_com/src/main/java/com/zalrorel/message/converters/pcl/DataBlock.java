/*
 * Wraps a byte array, numbering each instance from a shared static counter.
 */
package com.zalrorel.message.converters.pcl;

public class DataBlock {

  boolean flag;
  byte[] data;
  static int instanceCount;
  int serialNumber;

  public DataBlock( byte[] data) {
    this.data = data;
    serialNumber = ++instanceCount;
  }

}
