// Small replacement for the JAI class TIFFEncodeParam, written for this project on javax.imageio.
package com.sun.media.jai.codec;

import java.util.Iterator;

/** How ImageCodec writes one TIFF page, and which pages follow it. */
public class TIFFEncodeParam {
    /** CCITT T.6, the TIFF Compression tag value 4. */
    public static final int COMPRESSION_GROUP4 = 4;

    int compression = 1;
    boolean writeTiled;
    int tileWidth;
    int tileHeight;
    TIFFField[] extraFields = new TIFFField[0];
    Iterator<?> extraImages;

    public void setCompression(int compression) {
        this.compression = compression;
    }

    /** Tiles when true; otherwise strips, the tile height giving the rows per strip. */
    public void setWriteTiled(boolean writeTiled) {
        this.writeTiled = writeTiled;
    }

    public void setTileSize(int tileWidth, int tileHeight) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    /** Fields added to the page's directory; those the image itself determines are recomputed. */
    public void setExtraFields(TIFFField[] extraFields) {
        this.extraFields = extraFields;
    }

    /** Pages written after the first, each as {RenderedImage, TIFFEncodeParam}. */
    public void setExtraImages(Iterator<?> extraImages) {
        this.extraImages = extraImages;
    }
}
