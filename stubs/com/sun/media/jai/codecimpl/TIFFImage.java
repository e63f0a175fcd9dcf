// Small replacement for the JAI class TIFFImage, written for this project on javax.imageio.
package com.sun.media.jai.codecimpl;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

/** A decoded TIFF page; its property "tiff_directory" holds the page's TIFFDirectory. */
public class TIFFImage extends BufferedImage {
    TIFFImage(ColorModel cm, WritableRaster raster, Hashtable<?, ?> properties) {
        super(cm, raster, false, properties);
    }
}
