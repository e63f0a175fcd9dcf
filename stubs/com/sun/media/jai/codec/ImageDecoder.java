// Small replacement for the JAI interface ImageDecoder, written for this project on javax.imageio.
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

/** Decodes the pages of a multi-page image. */
public interface ImageDecoder {
    int getNumPages() throws IOException;

    /** The first page. */
    RenderedImage decodeAsRenderedImage() throws IOException;

    RenderedImage decodeAsRenderedImage(int page) throws IOException;
}
