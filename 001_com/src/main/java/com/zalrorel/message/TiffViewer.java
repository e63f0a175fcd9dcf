/*
 * Displays one page of a multi-page TIFF at a variable zoom and can print every page. Bytes come
 * in through setImageBytes, which wraps them in a TiffStreamImages source. On first use, showPage
 * sizes a page cache from the source's page count, then decodes pages on demand and stores each
 * one. paint clamps the zoom, centers the page, and rebuilds a grayscale copy scaled with JAI's
 * subsamplebinarytogray operation only when the zoom, page or source has changed. The preferred
 * size is the image size times zoom times pixelScale, so any zoom change resizes the component and
 * re-lays out its parent.
 */
package com.zalrorel.message;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.app.ui.UiUtils;
import com.v2.ui.progress.ProgressDialog;
import com.v2.ui.progress.ProgressTask;
import com.zalrorel.viperclients.common.TiffPrinter;
import com.zalrorel.viperclients.common.image.ImageSequence;
import com.zalrorel.viperclients.common.image.TiffStreamImages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.media.jai.JAI;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class TiffViewer extends JComponent 
{

    /**
     * Set when the page or source changes; paint checks it together with lastZoom to decide
     * whether to rebuild scaledImage, then clears it.
     */
    protected boolean needsRepaint = true;
    private float zoom = 1.0F;
    protected int offsetY = 0;
    protected int offsetX = 0;
    /**
     * The zoom at the last paint; a mismatch with the current zoom forces a rescale.
     */
    private float lastZoom = 1.0F;
    /**
     * Returned as the preferred size while no page is loaded; setPreferredSize replaces it.
     */
    private Dimension fallbackSize = new Dimension(400, 600);
    RenderedImage image = null;
    RenderedImage[] pages = null;
    int pageIndex = 0;
    RenderedImage scaledImage;
    BufferedImage pageBuffer = null;
    /**
     * Converts image pixels to component pixels at zoom 1. Example: a 1728-pixel-wide page at zoom
     * 0.5 gets a preferred width of 1728 * 0.5 * 0.24 = 207.
     */
    static float pixelScale = 0.24F;
    AffineTransform transform = new AffineTransform();
    private ImageSequence imageSource = null;
    private final ResourceBundle messages;

    /**
     * The zoom goes back to 0.5 and lastZoom to 1.0, so the next paint rescales. imageSource is
     * kept, so a later showPage re-reads the page count from the same source. The viewer must
     * already be inside a container, because getParent is used directly.
     */
    public void reset()
    {
        this.needsRepaint = true;
        this.zoom = 0.5F;
        this.lastZoom = 1.0F;
        this.image = null;
        this.pages = null;
        this.pageIndex = 0;
        this.scaledImage = null;
        this.pageBuffer = null;
        getParent().validate();
        repaint();
    }

    public TiffViewer(ResourceBundle messages) {
        this.messages = messages;
        setBackground(Color.white);
    }

    public void setImageBytes(byte[] imageBytes) throws IOException
    {
        setImageSource(new TiffStreamImages(new ByteArraySeekableStream(imageBytes)));
    }

    /**
     * Drops the page cache but leaves pageIndex and image alone until the next showPage. With a
     * null source, that showPage fails inside the page-count try and shows the decoder error
     * dialog.
     */
    public void setImageSource(ImageSequence imageSource)
    {
        this.imageSource = imageSource;
        this.needsRepaint = true;
        this.pages = null;
    }

    /**
     * Returns -1 until showPage has sized the cache for the current source.
     */
    public int getPageCount() {
        if (this.pages == null) {
            return -1;
        }
        return this.pages.length;
    }

    /**
     * Negative numbers are ignored. Callers must keep the number below getPageCount, because the
     * cache lookup is only guarded against IOException.
     */
    public void showPage(int pageNumber) {
        if (pageNumber < 0) {
            return;
        }

        // Re-showing the same index does not set the flag; after setImageSource the flag is
        // already set there.
        if (pageNumber != this.pageIndex) {
            this.needsRepaint = true;
        }
        this.pageIndex = pageNumber;
        if (this.pages == null)
            try {
                this.pages = new RenderedImage[this.imageSource.getPageCount()];
            }
            catch (Exception x) {
                JOptionPane.showMessageDialog(this, messages.getString("Tiff_decoder_error_"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
        try
        {
            // Pages are decoded lazily and cached
            if (this.pages[pageNumber] != null) {
                this.image = this.pages[pageNumber];
            }
            else
            {
                this.image = this.imageSource.getPage(pageNumber);
                this.pages[pageNumber] = this.image;
            }
            repaint();
        }
        catch (IOException x)
        {
            JOptionPane.showMessageDialog(this, messages.getString("Tiff_decoder_error_"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Also re-lays out and repaints the parent, so the viewer must have one.
     */
    @Override
    public void setSize(int x, int y)
    {
        super.setSize(x, y);
        Component parent = getParent();

        parent.doLayout();

        parent.repaint();
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
        invalidate();
        repaint();
        getParent().validate();
    }

    /**
     * Preferred width is linear in zoom, so scaling the zoom by parent width over preferred width
     * makes the page fill the parent. Example: parent 600, zoom 0.5, preferred 207 gives tempZoom
     * of about 1.449 and a new zoom of about 1.439. The 0.01 margin leaves the page slightly
     * narrower than the parent, and a change under 0.03 is ignored, so repeated calls near the fit
     * leave the zoom as it is.
     */
    public void fitToWidth()
    {
        float tempZoom = getParent().getSize().width * this.zoom / 
          getPreferredSize().width;
        float miniZoom = tempZoom - this.zoom;
        if (miniZoom < 0.0F)
        {
            miniZoom = -miniZoom;
        }
        if (miniZoom < 0.03F) return;
        this.zoom = (tempZoom - 0.01F);
        invalidate();
        repaint();
        getParent().validate();
    }

    /**
     * Same calculation as fitToWidth, using the parent's height and the preferred height.
     */
    public void fitToHeight()
    {
        float tempZoom = getParent().getSize().height * this.zoom / 
          getPreferredSize().height;
        float miniZoom = tempZoom - this.zoom;
        if (miniZoom < 0.0F)
        {
            miniZoom = -miniZoom;
        }

        if (miniZoom < 0.03F) return;
        this.zoom = (tempZoom - 0.01F);
        invalidate();
        repaint();
        getParent().validate();
    }

    public float getZoom() {
        return this.zoom;
    }

    @Override
    public boolean isDoubleBuffered()
    {
        return true;
    }

    @Override
    public Dimension getPreferredSize()
    {
        if (this.image == null) return this.fallbackSize;
        return new Dimension((int)(this.image.getWidth() * getZoom() * pixelScale), 
          (int)(this.image.getHeight() * getZoom() * pixelScale));
    }

    public float fitToHeightAndGetZoom()
    {
        fitToHeight();
        return getZoom();
    }

    public float fitToWidthAndGetZoom() {
        fitToWidth();
        return getZoom();
    }

    public void zoomTo(float zoom) {
        setZoom(zoom);
    }

    @Override
    public void paint(Graphics g)
    {
        // setZoom accepts any value; it is only clamped to the 0.25 to 3 range here, at the next
        // paint.
        if (getZoom() > 3.0F)
        {
            setZoom(3.0F);
        }
        if (getZoom() < 0.25F)
        {
            setZoom(0.25F);
        }
        super.paint(g);
        Graphics2D g2D = (Graphics2D)g;

        Dimension size = getSize();
        Dimension prefSize = getPreferredSize();

        // Center the page when it is smaller than the component
        this.offsetX = 0;
        // Example: a 600-wide component and a 207-wide page give offsetX = (600 - 207) / 2 = 196.
        if (prefSize.width < size.width) {
            this.offsetX = ((size.width - prefSize.width) / 2);
        }
        this.offsetY = 0;
        if (prefSize.height < size.height)
            this.offsetY = ((size.height - prefSize.height) / 2);
        g2D.translate(this.offsetX, this.offsetY);

        // Draws a frame one pixel outside the page area.
        g2D.drawRect(-1, -1, prefSize.width + 1, prefSize.height + 1);

        if ((this.lastZoom != getZoom()) || (this.scaledImage == null) || 
          (this.needsRepaint)) {
            this.needsRepaint = false;
            if (this.image != null) {
                // Downscale the bilevel page to a grayscale image at the current zoom
                ParameterBlock param = new ParameterBlock();
                param.addSource(this.image);
                // The same factor is used for both axes, e.g. zoom 0.5 gives 0.5 * 0.24 = 0.12.
                param.add(getZoom() * pixelScale);
                param.add(getZoom() * pixelScale);

                this.scaledImage = JAI.create("subsamplebinarytogray", 
                  param, null);

                // The rescale follows a change in preferred size, so the parent is laid out again.
                getParent().doLayout();
            }

        }

        if (this.scaledImage != null) {
            // The transform is the identity, so the image is drawn at the translated, centered
            // origin.
            g2D.drawRenderedImage(this.scaledImage, this.transform);
        } 
        g2D.setColor(Color.black);
        this.lastZoom = getZoom();
        g2D.dispose();
    }

    @Override
    public void setPreferredSize(Dimension size)
    {
        // Once a page is loaded, getPreferredSize ignores this value; it only replaces the size
        // used while no page is loaded.
        super.setPreferredSize(size);
        this.fallbackSize = size;
    }

    /**
     * Printing starts only if createPrintJob returns a job; printAll then runs as a ProgressDialog
     * task. A PrinterException while creating the job shows the print error, and any other
     * exception shows the decoder error.
     */
    public void printPages()
    {
        try {
            final TiffPrinter printer = TiffPrinter.createPrintJob(this.imageSource);
            if (printer != null) {
                new ProgressDialog(UiUtils.findFrame(this)).runTask(new ProgressTask<Void>() {
                    public Void run(ProgressTask.Logger logger) throws Exception {
                        logger.log(messages.getString("Print"));
                        printer.printAll();
                        return null;
                    }
                });
            }
        } catch (PrinterException x) {
            JOptionPane.showMessageDialog(this, messages.getString("Print_tiff_error_"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
        }
        catch (Exception x)
        {
            JOptionPane.showMessageDialog(this, messages.getString("Tiff_decoder_error_"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
