package com.zalrorel.viperclients.common.image;

import com.sun.media.jai.codec.FileSeekableStream;

import java.io.File;
import java.io.IOException;

/**
 * TIFF file, which can subsume temp file
 *
 */
public class TiffFileImages extends TiffStreamImages {
    private final File file;

    /**
     * @param file TIFF file, deleted on close
     */
    public TiffFileImages(File file) throws IOException {
        // The sequence owns the stream opened here and closes it in close.
        super(new FileSeekableStream(file));
        this.file = file;
    }

    @Override
    public void close() throws IOException {
        // The stream is closed before the file is deleted. If closing throws, the file is kept,
        // and a failed delete is ignored.
        super.close();
        file.delete();
    }
}
