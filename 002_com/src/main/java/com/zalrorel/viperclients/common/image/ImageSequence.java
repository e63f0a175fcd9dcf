package com.zalrorel.viperclients.common.image;

import java.awt.image.RenderedImage;
import java.io.Closeable;
import java.io.IOException;

/**
 * Abstract notion of image sequence
 * @see SingleImage
 * @see TiffStreamImages
 * @see TiffFileImages 
 *
 */
public interface ImageSequence extends Closeable, Iterable<RenderedImage> {

    /** @return the pageCount */
    public int getPageCount() throws IOException;

    /**
     * Gets page by ordinal 0-based index from media sequence
     *
     * @param index page index (0..getPageCount() - 1)
     * @return rendered image
     * @see #getPageCount()
     * @throws IOException if the page cannot be read
     */
    public RenderedImage getPage(int index) throws IOException;
}
