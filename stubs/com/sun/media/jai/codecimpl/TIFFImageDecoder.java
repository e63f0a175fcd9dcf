// Small replacement for the JAI class TIFFImageDecoder, written for this project on javax.imageio.
package com.sun.media.jai.codecimpl;

import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.TIFFDirectory;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;

/** Decodes the pages of a (multi-page) TIFF, each as a TIFFImage. */
public class TIFFImageDecoder implements ImageDecoder {
    private final ImageReader reader;

    public TIFFImageDecoder(ImageInputStream in) {
        reader = ImageIO.getImageReadersByFormatName("tiff").next();
        reader.setInput(in);
    }

    public int getNumPages() throws IOException {
        return reader.getNumImages(true);
    }

    public RenderedImage decodeAsRenderedImage() throws IOException {
        return decodeAsRenderedImage(0);
    }

    public RenderedImage decodeAsRenderedImage(int page) throws IOException {
        BufferedImage image = reader.read(page);
        javax.imageio.plugins.tiff.TIFFDirectory dir =
                javax.imageio.plugins.tiff.TIFFDirectory.createFromMetadata(reader.getImageMetadata(page));
        ColorModel cm = image.getColorModel();
        WritableRaster raster = image.getRaster();
        // A WhiteIsZero bilevel page keeps the file's samples: pixel 0 is white, 1 is black.
        TIFFField photometric = dir.getTIFFField(BaselineTIFFTagSet.TAG_PHOTOMETRIC_INTERPRETATION);
        if (photometric != null && cm.getPixelSize() == 1 && cm.getRGB(0) != -1
                && photometric.getAsInt(0) == BaselineTIFFTagSet.PHOTOMETRIC_INTERPRETATION_WHITE_IS_ZERO) {
            byte[] data = ((DataBufferByte) raster.getDataBuffer()).getData();
            for (int i = 0; i < data.length; i++) {
                data[i] ^= -1;
            }
            byte[] whiteBlack = {-1, 0};
            cm = new IndexColorModel(1, 2, whiteBlack, whiteBlack, whiteBlack);
        }
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("tiff_directory", new TIFFDirectory(dir));
        return new TIFFImage(cm, raster, properties);
    }
}
