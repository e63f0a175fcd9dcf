/*
 * An attachments dialog whose preview is a PageViewer with a ViewerToolbar as its footer. Content
 * bytes are loaded into the viewer and page 0 is shown. The toolbar is built from the viewer, so
 * this relies on the base constructor calling createPreviewComponent before createFooterComponent.
 */
package com.zalrorel.message;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class PdfAttachmentsDialog extends AttachmentsDialog
{
	/**
	 * Both fields are assigned during the base constructor through the factory methods; they have
	 * no initializers, so those assignments survive.
	 */
	private PageViewer viewer;
	private ViewerToolbar progress;
	
	PdfAttachmentsDialog(JFrame parent)
	{
		super(parent);
		// Runs after super returns, so progress has already been created by createFooterComponent.
		progress.setZoomSelection("  50% ");
	}

	/**
	 * @see com.zalrorel.message.AttachmentsDialog#createPreviewComponent()
	 */
	@Override
	protected JComponent createPreviewComponent() {
		viewer = new PageViewer(messages);
		return viewer;
	}
	
	/**
	 * @see com.zalrorel.message.AttachmentsDialog#createFooterComponent()
	 */
	@Override
	protected JComponent createFooterComponent() {
		progress = new ViewerToolbar(viewer);
		return progress;
	}

	/**
	 * @see com.zalrorel.message.AttachmentsDialog#setPreviewContent(byte[])
	 */
	@Override
	protected void setPreviewContent(byte[] content) {
		// The viewer is reset before loading. Exceptions from loadImage are swallowed, and page 0
		// and the toolbar state are refreshed either way.
		viewer.reset();
		try {
			viewer.loadImage(content);
		} catch (Exception e) {
			// ignored
		}
		viewer.showPage(0);
		progress.onZoomChanged();
		progress.updateButtons();
	}
	

	/**
	 * Manual test that opens the dialog over a frame and exits once it closes.
	 */
	public static void main(String[] args) throws IOException
	{
		Message.ghostscriptPath = "c:/Program Files/GNUGhostscript7.05/gs7.05/bin/gswin32c.exe";
		JFrame parent = new JFrame("Test add attachements");
		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		parent.setLocation(((int) screenSize.getWidth())/2,((int) screenSize.getHeight())/2);
		parent.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		parent.pack();
		AttachmentsDialog pdfAtds= new PdfAttachmentsDialog(parent);
		File f = new File("C:\\TEMP\\PS\\customer\\Musterrechnung.tif");
		byte[] content = new byte[(int)f.length()];
		FileInputStream fi = new FileInputStream(f);
		fi.read(content);
		fi.close();
		pdfAtds.showAttachments(null);
		System.exit(0);
	}
}
