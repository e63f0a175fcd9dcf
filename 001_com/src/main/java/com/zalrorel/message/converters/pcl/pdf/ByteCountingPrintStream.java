/*
 * Sends everything printed to the named file through a 1 MiB buffer and keeps a running total of
 * bytes handed to that buffer, so callers can ask for the current output size with getCount. The
 * counting happens only in the nested buffered stream; getCount reaches it through PrintStream's
 * protected out field.
 */
package com.zalrorel.message.converters.pcl.pdf;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class ByteCountingPrintStream extends PrintStream
{
  public ByteCountingPrintStream(String filename) throws FileNotFoundException
  {
    super(new MyBufferedOutputStream( new FileOutputStream(filename), 1024*1024));
  }

  public long getCount()
  {
    // The cast holds because the constructor always installs a MyBufferedOutputStream; the total
    // includes bytes still sitting in the buffer that have not been flushed yet.
    return ((MyBufferedOutputStream)out).count;
  }

  static class MyBufferedOutputStream extends BufferedOutputStream
  {
    long count = 0;

    public MyBufferedOutputStream(OutputStream out, int i)
    {
      super(out, i);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.BufferedOutputStream#write(byte[], int, int)
     */
    @Override
    public void write(byte[] buff, int offset, int len) throws IOException
    {
      super.write(buff, offset, len);
      // Added only after super.write returns, so a write that throws leaves the count unchanged.
      count += len;
    }

    /**
     * Only this method and the array write add to count; the inherited write(int) is not
     * overridden.
     */
    public void writeByte(byte b) throws IOException
    {
      super.write((int)b);
      count += 1;
    }

  }
}
