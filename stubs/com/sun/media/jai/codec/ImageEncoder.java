// Small replacement for the JAI interface ImageEncoder, written for this project on javax.imageio.
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

/** Writes an image (and the extra pages its parameters name) to the encoder's stream. */
public interface ImageEncoder {
    void encode(RenderedImage image) throws IOException;
}
