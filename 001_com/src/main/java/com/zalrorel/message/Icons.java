/*
 * Loads the application's icons and logo image once, from class-path resources stored next to this
 * class, and publishes them as public static fields for the Swing code to use. The static
 * initializer loads the resources one after another through readResource. readResource turns every
 * read failure into a printed stack trace and a null result, so a problem shows up at the affected
 * icon rather than failing class initialization. The public file-name constants are not used by
 * the initializer itself.
 */
package com.zalrorel.message;

import com.zalrorel.viperclients.common.utils.Closer;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;

import javax.swing.ImageIcon;

public class Icons {

	/**
	 * Toolkit.createImage builds the logo from the raw bytes, not through an ImageIcon like the
	 * other fields.
	 */
	public static Image logoImage = null;

	public static ImageIcon keyIcon = null;

	public static ImageIcon noKeyIcon = null;

	public static ImageIcon browseIcon = null;

	public static ImageIcon applyIcon = null;

	public static ImageIcon cancelIcon = null;

	public static ImageIcon addIcon;

	public static ImageIcon removeIcon;

	public static ImageIcon deleteIcon;

	public static ImageIcon saveIcon;

	/**
	 * Only the constants declare these names; the static block below loads its icons by literal
	 * names instead.
	 */
	public static final String logoFileName = "ViperLogo.gif";

	public static final String runFileName = "Run.gif";

	public static final String archiveFileName = "Archive.gif";

	public static final String configureFileName = "Configure.gif";

	public static final String cleanFileName = "Clean.gif";

	public static final String helpFileName = "help.gif";

	public static ImageIcon downloadedIcon;
	public static ImageIcon unknownIcon;
	public static ImageIcon processingIcon;
	public static ImageIcon sentBackIcon;
	public static ImageIcon splitIcon;
	public static ImageIcon previousIcon;
	public static ImageIcon nextIcon;

	static {
		// The instance exists only to reach getClass(). Relative resource names resolve against
		// this class's package.
		final Icons cl = new Icons();

		keyIcon = new ImageIcon(readResource(cl.getClass()
				.getResourceAsStream("Key.gif")));

		noKeyIcon = new ImageIcon(readResource(cl.getClass()
				.getResourceAsStream("NoKey.gif")));

		logoImage = Toolkit.getDefaultToolkit().createImage(
				readResource(cl.getClass().getResourceAsStream("Viper.jpg")));

		browseIcon = new ImageIcon(readResource(cl.getClass()
				.getResourceAsStream("Browse.gif")));

		applyIcon = new ImageIcon(readResource(cl.getClass()
				.getResourceAsStream("Apply.gif")));

		cancelIcon = new ImageIcon(readResource(cl.getClass()
				.getResourceAsStream("Cancel.gif")));

		addIcon = new ImageIcon(readResource(cl.getClass().getResourceAsStream(
				"Add.gif")));

		removeIcon = new ImageIcon(readResource(cl.getClass()
				.getResourceAsStream("Remove.gif")));
		
		deleteIcon = new ImageIcon(readResource(cl.getClass()
				.getResourceAsStream("RedRemove.gif")));
		
		saveIcon = new ImageIcon(readResource(cl.getClass()
				.getResourceAsStream("Save.gif")));

		downloadedIcon = new ImageIcon(readResource(cl.getClass()
				.getResourceAsStream("statusDownloaded.gif")));
		unknownIcon = new ImageIcon(readResource(cl.getClass()
				.getResourceAsStream("statusUnknown.gif")));
		processingIcon = new ImageIcon(readResource(cl.getClass()
				.getResourceAsStream("statusProcessing.gif")));
		sentBackIcon = new ImageIcon(readResource(cl.getClass()
				.getResourceAsStream("statusSentBack.gif")));
		splitIcon = new ImageIcon(readResource(cl.getClass()
				.getResourceAsStream("statusSplit.gif")));
		previousIcon = new ImageIcon(readResource(cl.getClass()
				.getResourceAsStream("rev.gif")));
		nextIcon = new ImageIcon(readResource(cl.getClass()
				.getResourceAsStream("fwd.gif")));

	}

	/**
	 * Any Throwable from the read is printed to standard out and reported as null, so the caller
	 * receives null instead of bytes.
	 */
	private static byte[] readResource(final InputStream is) {
		try {
			return Closer.readFully(is, true);
		} catch (final Throwable e) {
			e.printStackTrace(System.out);
			return null;
		}
	}
}
