/*
 * Writes to a named file through a 1 MiB buffer and adds up the bytes handed to it, so callers can
 * read the running total through getCount. Only the two write paths of CountingOutputStream add to
 * the count.
 */
package com.zalrorel.message.converters.pcl.pdf;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A PrintStream which knows how many bytes have been written to it.
 */
public class CountingPrintStream extends PrintStream {

    public CountingPrintStream(String fileName) throws FileNotFoundException {
        super(new CountingOutputStream(new FileOutputStream(fileName), 1048576));
    }

    public long getCount() {
        // out is the CountingOutputStream passed to super in the constructor, so this cast always
        // holds.
        return ((CountingOutputStream) out).count;
    }

    static class CountingOutputStream extends BufferedOutputStream {

        long count;

        public CountingOutputStream(OutputStream output, int buffSize) {
            super(output, buffSize);
        }

        @Override
        synchronized public void write(byte[] buffer, int offset, int length) throws IOException {
            super.write(buffer, offset, length);
            // Counts bytes taken into the buffer, not bytes already flushed to the file, so the
            // total can run ahead of the file's size.
            count += length;
        }

        /**
         * Adds exactly one to the count for the single byte written.
         */
        public void writeByte(byte b) throws IOException {
            super.write(b);
            count += 1;
        }
    }
}
