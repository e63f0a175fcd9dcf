// Small replacement for the JAI class TransposeDescriptor, written for this project on javax.imageio.
package javax.media.jai.operator;

/** Parameters of JAI.create("transpose"): clockwise turns in degrees. */
public class TransposeDescriptor {
    public static final Integer ROTATE_90 = 90;
    public static final Integer ROTATE_270 = 270;
}
