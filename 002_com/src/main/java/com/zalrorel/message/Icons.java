/*
 * Loads a fixed set of GIF images from the classpath once, when the class is first initialised,
 * and publishes them through static fields shared by the rest of the Swing UI. The static block
 * resolves each resource against this class's package with getResourceAsStream, reads it fully
 * into a byte array through readBytes, and wraps the bytes in an ImageIcon, or in a Toolkit image
 * for the window icon. The String constants hold only file names; no image is built from them
 * here, so code that uses them loads the files itself.
 */
package com.zalrorel.message;

import com.zalrorel.viperclients.common.util.IoUtils;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;

import javax.swing.ImageIcon;

public class Icons {
    /**
     * Created with Toolkit.createImage rather than ImageIcon, so it is a plain AWT Image for
     * places that take a java.awt.Image.
     */
    static public Image icon = null;
    public static ImageIcon keyIcon = null;
    public static ImageIcon noKeyIcon = null;
    public static ImageIcon browseIcon = null;
    public static ImageIcon applyIcon = null;
    public static ImageIcon cancelIcon = null;
    public static ImageIcon addIcon = null;
    public static ImageIcon removeIcon = null;
    public static ImageIcon redRemoveIcon = null;
    public static ImageIcon saveIcon = null;
    public final static String logoFile = "logo.gif";    
    public final static String runFile = "Run.gif";
    public final static String archiveFile = "Archive.gif";
    public final static String configureFile = "Configure.gif";
    public final static String cleanFile = "Clean.gif";
    public final static String helpFile = "help.gif";
    public static ImageIcon statusDownloadedIcon = null;;
    public static ImageIcon statusUnknownIcon = null;        
    public static ImageIcon statusProcessingIcon = null;        
    public static ImageIcon statusSentBackIcon = null;              
    public static ImageIcon statusSplitIcon = null;              
    public static ImageIcon revIcon = null ;
    public static ImageIcon fwdIcon = null ;
    
    static {
    	// The instance exists only to reach getClass(); resource names without a leading slash are
    	// resolved relative to the com/zalrorel/message package.
    	Icons ref = new Icons();
    	keyIcon = new ImageIcon(Icons.readBytes(ref.getClass().getResourceAsStream("Key.gif")));
        noKeyIcon = new ImageIcon(Icons.readBytes(ref.getClass().getResourceAsStream("NoKey.gif")));    	
        icon = Toolkit.getDefaultToolkit().createImage(Icons.readBytes(ref.getClass().getResourceAsStream("icon.gif")));
        browseIcon = new ImageIcon(Icons.readBytes(ref.getClass().getResourceAsStream("Browse.gif")));    	        
        applyIcon = new ImageIcon(Icons.readBytes(ref.getClass().getResourceAsStream("Apply.gif")));    	                
        cancelIcon = new ImageIcon(Icons.readBytes(ref.getClass().getResourceAsStream("Cancel.gif")));    	                
        addIcon = new ImageIcon(Icons.readBytes(ref.getClass().getResourceAsStream("Add.gif")));    	                
        removeIcon = new ImageIcon(Icons.readBytes(ref.getClass().getResourceAsStream("Remove.gif")));    	                
        redRemoveIcon = new ImageIcon(Icons.readBytes(ref.getClass().getResourceAsStream("RedRemove.gif")));    	                
        saveIcon = new ImageIcon(Icons.readBytes(ref.getClass().getResourceAsStream("Save.gif")));    	                        
        statusDownloadedIcon = new ImageIcon(Icons.readBytes(ref.getClass().getResourceAsStream("statusDownloaded.gif")));    	                                
        statusUnknownIcon = new ImageIcon(Icons.readBytes(ref.getClass().getResourceAsStream("statusUnknown.gif")));    	                                        
        statusProcessingIcon = new ImageIcon(Icons.readBytes(ref.getClass().getResourceAsStream("statusProcessing.gif")));    	                                                
        statusSentBackIcon = new ImageIcon(Icons.readBytes(ref.getClass().getResourceAsStream("statusSentBack.gif")));    	                                                        
        statusSplitIcon = new ImageIcon(Icons.readBytes(ref.getClass().getResourceAsStream("statusSplit.gif")));    	                                                  
        revIcon = new ImageIcon(Icons.readBytes(ref.getClass().getResourceAsStream("rev.gif")));                        
        fwdIcon = new ImageIcon(Icons.readBytes(ref.getClass().getResourceAsStream("fwd.gif")));
    }
    
    /**
     * Reads the whole stream through IoUtils.readAll and turns any Throwable raised while reading
     * into a null return, so a read error does not abort the static initialiser; the null is then
     * handed unchanged to the ImageIcon or createImage call.
     */
    private static byte[] readBytes (InputStream aInputStream)   {
        try {
			return IoUtils.readAll(aInputStream, true);
		} catch (Throwable e) {
			return null;
		}
      }
}
