// Small replacement for the JAI class ByteArraySeekableStream, written for this project on javax.imageio.
package com.sun.media.jai.codec;

import java.io.ByteArrayInputStream;

import javax.imageio.stream.MemoryCacheImageInputStream;

/** Reads a byte array held in memory. */
public class ByteArraySeekableStream extends SeekableStream {
    public ByteArraySeekableStream(byte[] data) {
        super(new MemoryCacheImageInputStream(new ByteArrayInputStream(data)));
    }
}
