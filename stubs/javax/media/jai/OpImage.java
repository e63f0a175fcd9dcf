// Small replacement for the JAI class OpImage, written for this project on javax.imageio.
package javax.media.jai;

import java.awt.image.RenderedImage;

/** Base of the operation images; the hints say what bounds an operation and change nothing here. */
public abstract class OpImage extends PlanarImage {
    public static final int OP_COMPUTE_BOUND = 1;
    public static final int OP_IO_BOUND = 2;

    OpImage(RenderedImage source) {
        super(source);
    }
}
