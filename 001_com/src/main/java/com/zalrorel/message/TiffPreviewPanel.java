/*
 * Adapts AttachmentsDialog to preview TIFF data, with a TiffViewer as the preview component and a
 * ZoomPanel bound to that viewer as the footer. Neither field has an initializer, so values
 * assigned by the create methods while the superclass constructor runs are not overwritten when it
 * returns. setPreviewContent resets the viewer, loads the bytes, shows page 0 and refreshes the
 * footer's zoom and navigation state. main is a hand-run launcher that shows one file from disk.
 */
package com.zalrorel.message;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class TiffPreviewPanel extends AttachmentsDialog
{
    private TiffViewer viewer;
    private ZoomPanel statusPanel;

    TiffPreviewPanel(JFrame parent)
    {
        super(parent);
        // statusPanel must already be set by createFooterComponent when the superclass constructor
        // returns.
        this.statusPanel.setSelectedZoom("  50% ");
    }

    @Override
    protected JComponent createPreviewComponent()
    {
        this.viewer = new TiffViewer(this.messages);

        return this.viewer;
    }

    @Override
    protected JComponent createFooterComponent()
    {
        // Uses viewer, so createPreviewComponent must run before this.
        this.statusPanel = new ZoomPanel(this.viewer);
        return this.statusPanel;
    }

    @Override
    protected void setPreviewContent(byte[] contents)
    {
        // reset clears the cached pages and scaled image and sets the zoom back to 0.5 before the
        // new bytes are loaded.
        this.viewer.reset();
        try {
            this.viewer.setImageBytes(contents);
        } catch (Exception x) {
            x.printStackTrace();
            // On a decoding failure the viewer's source and page cache are cleared, and the early
            // return skips showPage and the footer refresh.
            this.viewer.setImageSource(null);
            return;
        }
        this.viewer.showPage(0);
        this.statusPanel.onZoomChanged();
        this.statusPanel.updateNavigation();
    }

    public static void main(String[] args) throws Exception
    {
        // Sets Message's static path before any dialog is created.
        Message.ghostscriptPath = "c:/Program Files/GNUGhostscript7.05/gs7.05/bin/gswin32c.exe";
        JFrame frame = new JFrame("Test add attachements");
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        frame.setLocation((int)size.getWidth() / 2, (int)size.getHeight() / 2);

        // 3 is JFrame.EXIT_ON_CLOSE.
        frame.setDefaultCloseOperation(3);

        frame.pack();
        AttachmentsDialog dlg = new TiffPreviewPanel(frame);
        byte[] contents = null;

        File f = new File("C:\\TEMP\\PS\\sample\\BTE-Musterrechnung.tif");
        contents = new byte[(int)f.length()];
        FileInputStream fin = new FileInputStream(f);
        fin.read(contents);
        fin.close();

        dlg.showAttachments(contents);
        System.exit(0);
    }
}
