/*
 * Decodes TIFF pages from a seekable stream with the JAI codec. One decoder is built over the
 * stream at construction, the page count is read from it on first request, and each page is
 * decoded only when asked for.
 */
package com.zalrorel.viperclients.common.image;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.media.jai.NullOpImage;

/**
 * NB assumed thread confinement.
 *
 */
public class TiffStreamImages extends AbstractImageSequence {
    private final SeekableStream stream;
    private final ImageDecoder decoder;

    /**
     * @param stream to read pages from
     */
    public TiffStreamImages(SeekableStream stream) {
        this.stream = stream;
        // The decoder reads from the same stream that close() shuts.
        decoder = ImageCodec.createImageDecoder("tiff", stream, null);
    }

    /** @inheritDoc */
    public RenderedImage getPage(int index) throws IOException {
        // Each decoded page is wrapped in a NullOpImage with no layout and no rendering hints.
        return new NullOpImage(decoder.decodeAsRenderedImage(index), null, null /*renderhints*/, 2);
    }

    /** @inheritDoc */
    @Override
    protected int loadPageCount() throws IOException {
        return decoder.getNumPages();
    }

    /** @inheritDoc */
    public void close() throws IOException {
        stream.close();
    }
}
