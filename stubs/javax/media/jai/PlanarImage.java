// Small replacement for the JAI class PlanarImage, written for this project on javax.imageio.
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

/** A RenderedImage that shows another one unchanged. */
public class PlanarImage implements RenderedImage {
    final RenderedImage image;

    PlanarImage(RenderedImage image) {
        this.image = image;
    }

    public static PlanarImage wrapRenderedImage(RenderedImage image) {
        return image instanceof PlanarImage ? (PlanarImage) image : new PlanarImage(image);
    }

    /** A copy of the whole image in one raster. */
    public BufferedImage getAsBufferedImage() {
        ColorModel cm = getColorModel();
        WritableRaster raster = Raster.createWritableRaster(
                getSampleModel().createCompatibleSampleModel(getWidth(), getHeight()), null);
        copyData(raster);
        return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
    }

    public Vector<RenderedImage> getSources() { return image.getSources(); }
    public Object getProperty(String name) { return image.getProperty(name); }
    public String[] getPropertyNames() { return image.getPropertyNames(); }
    public ColorModel getColorModel() { return image.getColorModel(); }
    public SampleModel getSampleModel() { return image.getSampleModel(); }
    public int getWidth() { return image.getWidth(); }
    public int getHeight() { return image.getHeight(); }
    public int getMinX() { return image.getMinX(); }
    public int getMinY() { return image.getMinY(); }
    public int getNumXTiles() { return image.getNumXTiles(); }
    public int getNumYTiles() { return image.getNumYTiles(); }
    public int getMinTileX() { return image.getMinTileX(); }
    public int getMinTileY() { return image.getMinTileY(); }
    public int getTileWidth() { return image.getTileWidth(); }
    public int getTileHeight() { return image.getTileHeight(); }
    public int getTileGridXOffset() { return image.getTileGridXOffset(); }
    public int getTileGridYOffset() { return image.getTileGridYOffset(); }
    public Raster getTile(int tileX, int tileY) { return image.getTile(tileX, tileY); }
    public Raster getData() { return image.getData(); }
    public Raster getData(Rectangle rect) { return image.getData(rect); }
    public WritableRaster copyData(WritableRaster raster) { return image.copyData(raster); }
}
