// Small replacement for the JAI interface ImageJAI, written for this project on javax.imageio.
package javax.media.jai;

/** Names the jar holding these classes (RemoteClientHandler ships it to the viewer). */
public interface ImageJAI {
}
