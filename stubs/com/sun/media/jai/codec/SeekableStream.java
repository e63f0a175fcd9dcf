// Small replacement for the JAI class SeekableStream, written for this project on javax.imageio.
package com.sun.media.jai.codec;

import java.io.Closeable;
import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

/** A random-access source that ImageCodec decodes from. */
public abstract class SeekableStream implements Closeable {
    final ImageInputStream in;

    SeekableStream(ImageInputStream in) {
        this.in = in;
    }

    public void close() throws IOException {
        in.close();
    }
}
