// Small replacement for the JAI class NullOpImage, written for this project on javax.imageio.
package javax.media.jai;

import java.awt.image.RenderedImage;
import java.util.Map;

/** The source image, unchanged (layout and configuration are not used). */
public class NullOpImage extends OpImage {
    public NullOpImage(RenderedImage source, Object layout, Map<?, ?> configuration, int computeType) {
        super(source);
    }
}
