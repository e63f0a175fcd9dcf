// Small replacement for the JAI class TIFFDirectory, written for this project on javax.imageio.
package com.sun.media.jai.codec;

/** The directory of a decoded TIFF page (image property "tiff_directory"). */
public class TIFFDirectory {
    private final javax.imageio.plugins.tiff.TIFFDirectory dir;

    public TIFFDirectory(javax.imageio.plugins.tiff.TIFFDirectory dir) {
        this.dir = dir;
    }

    /** The field with this tag number, or null. */
    public TIFFField getField(int tag) {
        javax.imageio.plugins.tiff.TIFFField f = dir.getTIFFField(tag);
        return f == null ? null : new TIFFField(tag, f.getType(), f.getCount(), f.getData());
    }
}
