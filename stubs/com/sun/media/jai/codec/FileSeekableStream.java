// Small replacement for the JAI class FileSeekableStream, written for this project on javax.imageio.
package com.sun.media.jai.codec;

import java.io.File;
import java.io.IOException;

import javax.imageio.stream.FileImageInputStream;

/** Reads a file in place; close releases it. */
public class FileSeekableStream extends SeekableStream {
    public FileSeekableStream(File file) throws IOException {
        super(new FileImageInputStream(file));
    }

    public FileSeekableStream(String name) throws IOException {
        this(new File(name));
    }
}
