/*
 * Static I/O helpers for the file utility classes that extend it, which also take their retry
 * constants from here. Exact-length reads loop until the requested byte count arrives and fail
 * with EOFException if the stream ends early. Reads of unknown length collect a stream into chunks
 * and join them at the end. Writes go out in bounded slices or loop until a channel has taken the
 * buffer. The close helpers either log failures or pass them on.
 */
package com.a.d;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.app.log.Log;
import com.v2.util.TextUtils;

/**
 * Utility class for I/O operations. Use throws IOException instead catch; catch
 * should not wrap I/O exceptions in RuntimeException but logged instead
 *
 *
 */
public class StreamUtils {

    protected StreamUtils() {
    }

    /**
     * Used by the subclasses' retry loops: up to 100 attempts with 300 ms between them, roughly 30
     * seconds in all.
     */
    protected static final int RETRY_DELAY_MS = 300;
    protected static final int MAX_RETRIES = 100;
    protected static final int QUEUE_SIZE = 100;
    protected static final int POOL_SIZE = 100;
    public static final int MEGABYTE = 1024 * 1024;
    public static final int KILOBYTE = 1024;
    public static final int HUNDRED_KILOBYTES = 100 * KILOBYTE;
    /**
     * Arrays of 2 MB or more are written in slices of this size.
     */
    private static final int WRITE_CHUNK_SIZE = 2 * MEGABYTE;

    public static void writeChunked(byte[] array, OutputStream os) throws IOException {
        // A 5 MB array goes out as 2 MB, 2 MB and 1 MB writes, while smaller arrays go out in one
        // write; the stream is flushed either way but never closed here.
        if (array.length < WRITE_CHUNK_SIZE) {
            os.write(array);
        } else {
            for (int i = 0; i < array.length; i += WRITE_CHUNK_SIZE) {
                int len = Math.min(WRITE_CHUNK_SIZE, array.length - i);
                os.write(array, i, len);
            }
        }
        os.flush();
    }

    public static byte[] readFully(InputStream is, int length) throws IOException {
        byte[] array = new byte[length];
        // read may return fewer bytes than asked, so offset advances by what arrived until length
        // is reached; a length of 0 returns an empty array without reading.
        for (int offset = 0; offset < length;) {
            int r = is.read(array, offset, length - offset);
            if (r == -1) {
                throw new EOFException("Expected " + length
                        + " bytes but read only " + offset);
            }
            offset += r;
        }
        return array;
    }

    public static byte[] readFullyToArray(ReadableByteChannel rbc, int length) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(length);
        for (int offset = 0; offset < length;) {
            // The buffer's own position tracks where the next read lands, so only offset needs
            // counting here.
            int r = rbc.read(buf);
            if (r == -1) {
                throw new EOFException("Expected " + length
                        + " bytes but read only " + offset);
            }
            offset += r;
        }
        // flip leaves the backing array untouched, and array returns it whole; since the loop
        // filled all length bytes, it holds exactly the data read.
        buf.flip();
        return buf.array();
    }

    public static ByteBuffer readFullyToBuffer(ReadableByteChannel rbc, int length) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(length);
        for (int offset = 0; offset < length;) {
            int r = rbc.read(buf);
            if (r == -1) {
                throw new EOFException("Expected " + length
                        + " bytes but read only " + offset);
            }
            offset += r;
        }
        // Unlike readFullyToArray, the buffer comes back unflipped with its position at length, so
        // callers must flip it before reading from it.
        return buf;
    }

    public static int writeFully(WritableByteChannel wbc, ByteBuffer buffer) throws IOException {
        int w = 0;
        // The running count is compared with the limit, so the buffer is expected to start at
        // position 0; each write call may take only part of what remains.
        while (w < buffer.limit()) {
            w += wbc.write(buffer);
        }
        return w;
    }

    /**
     * Convenience method without buffer parameter
     * @param is
     * @return byte array with all bytes from the stream
     * @throws IOException
     */
    public static byte[] readAll(InputStream is, boolean closeQuietly) throws IOException {
        // The 10 KB buffer only sets how much is read per call, not the largest stream that can be
        // read.
        return readAllWithBuffer(is, new byte[10 * KILOBYTE], closeQuietly);
    }

    /**
     * Convenience method without buffer and autoClose parameter
     *
     * @param is
     * @return byte array with all bytes from the stream
     * @throws IOException
     */
    public static byte[] readAll(InputStream is) throws IOException {
        return readAllWithBuffer(is, new byte[10 * KILOBYTE], true);
    }

    /**
     *
     * @param is
     * @param buffer cached buffer to avoid recreation in loop
     * @return byte array with all bytes from the stream
     * @throws IOException
     */
    public static byte[] readAllWithBuffer(InputStream is, byte[] buffer, boolean autoClose) throws IOException {
        try {
            List<byte[]> chunks = new ArrayList<>();
            int totalLength = 0;

            // The loop runs while read returns more than 0, so a read of 0 ends it just as end of
            // stream does.
            int chunkLength = is.read(buffer);
            while (chunkLength > 0) {
                // Each chunk is copied out because buffer is overwritten by the next read.
                byte[] chunk = new byte[chunkLength];
                System.arraycopy(buffer, 0, chunk, 0, chunkLength);
                chunks.add(chunk);
                totalLength += chunkLength;
                chunkLength = is.read(buffer);
            }

            //rejoin chunks
            byte[] result = new byte[totalLength];
            // The total size is known only after the last read, so the chunks are joined in order
            // into one array of exactly that size.
            int offset = 0;
            for (byte[] chunk : chunks) {
                System.arraycopy(chunk, 0, result, offset, chunk.length);
                offset += chunk.length;
            }

            return result;
        } finally {
            // The stream is closed even when a read throws, but only if autoClose is set; a close
            // failure is logged, not thrown.
            if (autoClose) {
                closeQuietly(is);
            }
        }
    }

    /**
     * Copies all bytes from the input stream to the output stream
     *
     * @param is
     * @param os
     * @throws IOException
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[50 * KILOBYTE];
        // Copies until read returns -1; the output stream is neither flushed nor closed.
        for (int read = is.read(buf); read >= 0; read = is.read(buf)) {
            os.write(buf, 0, read);
        }
    }

    @SafeVarargs
    public static <T extends AutoCloseable> void closeQuietly(T... streams) {
        // A null array and null elements are skipped, and every close is attempted, so one failure
        // does not stop the rest.
        if (streams == null) {
            return;
        }
        for (T stream : streams) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception iex) {
                    Log.info(iex);
                }
            }
        }
    }

    /**
     * Unlike closeQuietly, a close failure reaches the caller; a null stream is simply ignored.
     */
    public static void close(Closeable stream) throws IOException {
        if (stream == null) {
            return;
        }
        stream.close();
    }

    public static void storeProperties(Properties p, OutputStream os, String comment) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The properties are stored into memory first, then decoded and re-encoded as ISO-8859-1,
        // the encoding Properties.store uses for streams, so the text edit leaves the other
        // characters as they were.
        p.store(baos, null);
        os.write(new String(baos.toByteArray(), "ISO-8859-1").replaceAll("", "#" + TextUtils.nullToEmpty(comment)).getBytes("ISO-8859-1"));
    }

    public static void drain(InputStream is) throws IOException {
        byte[] buf = new byte[50 * KILOBYTE];
        // Reads and discards everything up to end of stream without closing it.
        while (is.read(buf) > -1) {
            //read
        }
    }

    public static File createTempFile(String prefix, String suffix) throws IOException {
        // Creates the file in the default temporary directory; File.createTempFile rejects a
        // prefix shorter than three characters.
        return File.createTempFile(prefix, suffix);
    }
}
