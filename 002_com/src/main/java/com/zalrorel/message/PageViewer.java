/*
 * Displays one page at a time from a multi-page TIFF source in a Swing component, scaled by a zoom
 * factor and centred. loadImage or setPageSource installs the source and clears the page cache;
 * showPage then sizes the cache to the page count and decodes each page on its first visit,
 * reusing it afterwards. paint rescales the current page through JAI when the zoom, the page or
 * the needsRepaint flag has changed, and getPreferredSize reports the scaled size so the parent's
 * layout and scrolling follow the zoom. printImage hands the whole source to a printer inside a
 * progress dialog.
 */
package com.zalrorel.message;

import com.a.c.b.Job;
import com.a.c.b.ProgressDialog;
import com.sun.media.jai.codec.ByteArraySeekableStream;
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
import javax.swing.SwingUtilities;

public class PageViewer extends JComponent {

    /**
     * Forces paint to rebuild scaledImage on its next call; set when a new page or source is
     * installed and cleared once the rescale has run.
     */
    protected boolean needsRepaint = true;
    private float zoom = 1.0f;
    protected int offsetY = 0;
    protected int offsetX = 0;
    /**
     * Zoom used for the last rescale; paint compares it with the current zoom to tell whether
     * scaledImage is stale.
     */
    private float lastZoom = 1f;
    private Dimension defaultSize = new Dimension(400, 600);
    RenderedImage page = null;
    /**
     * One slot per page of the source, filled by showPage as pages are visited; null means the
     * page count has not been read yet, and getPageCount reports -1 in that state.
     */
    RenderedImage[] pageCache = null;
    int pageIndex = 0;
    RenderedImage scaledImage;
    BufferedImage pageBuffer = null;
    /**
     * Fixed factor applied on top of zoom to get the display scale, so at zoom 1.0 a page 1700
     * pixels wide is shown 408 pixels wide.
     */
    static float baseScale = 0.24f;
    AffineTransform transform = new AffineTransform();
    private ImageSequence pageSource = null;
    private final ResourceBundle messages;

    /**
     * Drops the current page, cache and scaled image and sets zoom to 0.5 while keeping
     * pageSource, so a later showPage reads pages again from the same source. A parent must
     * already exist, since getParent() is dereferenced.
     */
    public void reset() {
        needsRepaint = true;
        zoom = 0.5f;
        lastZoom = 1f;
        page = null;
        pageCache = null;
        pageIndex = 0;
        scaledImage = null;
        pageBuffer = null;
        getParent().validate();
        this.repaint();
    }

    public PageViewer(ResourceBundle messages) {
        this.messages = messages;

        setBackground(Color.white);
    }

    /**
     * Load a tiff image
     */
    public void loadImage(byte[] input) {
        // The bytes are expected to be a complete TIFF file; no page is decoded until showPage
        // asks for one.
        setPageSource(new TiffStreamImages(new ByteArraySeekableStream(input)));
    }

    /**
     * set the image source, a .tif image is expected.
     *
     * @param pageSource
     */
    public void setPageSource(ImageSequence pageSource) {
        this.pageSource = pageSource;
        needsRepaint = true;
        // A null cache makes the next showPage read the page count from the new source; page and
        // pageIndex keep their values until showPage is called.
        pageCache = null;
    }

    public int getPageCount() {
        if (pageCache == null) {
            return -1;
        } else {
            return (pageCache.length);
        }
    }

    /**
     * Negative indexes return at once and leave the current page as it is.
     */
    public void showPage(int pageIndex) {
        if (pageIndex < 0) {
            return;
        }
        if (pageIndex != this.pageIndex) {
            // Only a change of index forces a rescale; asking for the current index again reuses
            // scaledImage.
            needsRepaint = true;
        }
        this.pageIndex = pageIndex;
        if (pageCache == null) {
            try {
                // If reading the page count throws, an error dialog is shown and pageCache stays
                // null, so the next call tries again.
                pageCache = new RenderedImage[pageSource.getPageCount()];
            } catch (Exception e) {
                JOptionPane.showMessageDialog(
                        this,
                        messages.getString("Tiff_decoder_error_"),
                        messages.getString("Error"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        try {
            if (pageCache[pageIndex] != null) {

                page = pageCache[pageIndex];

            } else {
                page = pageSource.getPage(pageIndex);
                pageCache[pageIndex] = page;
            }
            // repaint only schedules painting; the rescale itself happens in paint.
            this.repaint();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(
                    this,
                    messages.getString("Tiff_decoder_error_"),
                    messages.getString("Error"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Update container size and re-layout the parent
     */
    @Override
    public void setSize(int width, int height) {

        // Lays out and repaints the parent after each resize so the surrounding container picks up
        // the new size; the component must already have a parent.
        super.setSize(width, height);
        Component c = getParent();;
        c.doLayout();
        c.repaint();
    }

    /**
     * Resize the container (and the image) to given zoom ratio
     *
     * * @param zoom
     */
    public void setZoom(float zoom) {
        // No clamping happens here; values outside 0.25 to 3 are pulled back into range by the
        // next paint.
        this.zoom = zoom;
        invalidate();
        repaint();
        getParent().validate();
    }

    public void fitWidth() {

        // Scales the current zoom by the ratio of parent width to current preferred width: with a
        // parent 600 wide, zoom 1 and preferred width 408, fitScale is 600 * 1 / 408, about 1.47.
        float fitScale
                = getParent().getSize().width
                * zoom / getPreferredSize().width;

        float xdiff = (fitScale - zoom);

        if (xdiff < 0) {
            xdiff = -xdiff;
        }

        // A difference under 0.03 counts as already fitted, so repeated calls on a fitted view
        // change nothing.
        if (xdiff < .03f) {
            return;
        }
        // The 0.01 reduction keeps the scaled page slightly under the parent size; in the example
        // above zoom becomes about 1.46.
        zoom = fitScale - 0.01f;
        invalidate();
        repaint();

        getParent().validate();

    }

    public void fitHeight() {

        // Same calculation as fitWidth, using heights instead of widths.
        float fitScale
                = getParent().getSize().height
                * zoom / getPreferredSize().height;

        float xdiff = (fitScale - zoom);

        if (xdiff < 0) {
            xdiff = -xdiff;
        }

        if (xdiff < .03f) {
            return;
        }
        zoom = fitScale - 0.01f;
        invalidate();
        repaint();

        getParent().validate();

    }

    public float getZoom() {
        return zoom;
    }

    @Override
    public boolean isDoubleBuffered() {
        return (true);
    }

    @Override
    public Dimension getPreferredSize() {
        // Until a page is shown, the default size is used (400x600, or whatever setPreferredSize
        // last set); after that the size is page pixels times zoom times baseScale, truncated to
        // int.
        if (page == null) {
            return (defaultSize);
        } else {
            return (new Dimension(
                    (int) (page.getWidth() * getZoom() * baseScale),
                    (int) (page.getHeight() * getZoom() * baseScale)));
        }
    }

    /**
     * Returns the zoom after fitting, which stays unchanged when it was already within 0.03 of the
     * fit.
     */
    public float fitToHeight() {
        fitHeight();
        return getZoom();
    }

    public float fitToWidth() {
        fitWidth();
        return getZoom();
    }

    public void zoomTo(float zoom) {
        setZoom(zoom);
    }

    /**
     * Paints the page centered in the component, rescaling it when the zoom
     * or the page changed.
     *
     * @param g
     */
    @Override
    public void paint(Graphics g) {
        // clamp the zoom to the supported range

        if (getZoom() > 3f) {
            // setZoom also invalidates and revalidates the parent, so clamping here triggers
            // another layout pass.
            setZoom(3f);
        }

        if (getZoom() < .25f) {
            setZoom(.25f);
        }

        super.paint(g);
        Graphics2D g2d = (Graphics2D) g;

        Dimension dim = getSize();
        Dimension dim2 = getPreferredSize();

        offsetX = 0;

        // Centres the page when the component is larger than the scaled page: a width of 800 with
        // a preferred width of 408 gives offsetX 196.
        if (dim2.width < dim.width) {
            offsetX = (dim.width - dim2.width) / 2;
        }

        offsetY = 0;

        if (dim2.height < dim.height) {
            offsetY = (dim.height - dim2.height) / 2;
        }

        g2d.translate(offsetX, offsetY);

        // Border drawn one pixel outside the page area, in the translated coordinates.
        g2d.drawRect(-1, -1, dim2.width + 1, dim2.height + 1);

        //check if the page needs resizing for this zoom amount
        if (lastZoom != getZoom() || scaledImage == null || needsRepaint) {
            // A rescale runs when the zoom changed since the last paint, nothing has been scaled
            // yet, or a new page or source was set.
            needsRepaint = false;
            if (this.page != null) {
                ParameterBlock pb = new ParameterBlock();
                pb.addSource(page);
                pb.add(getZoom() * baseScale);
                pb.add(getZoom() * baseScale);
                // The JAI subsamplebinarytogray operator shrinks a bilevel image to gray by the
                // given x and y factors; both are zoom * baseScale, so the result matches
                // getPreferredSize, and with zoom held between 0.25 and 3 the factor runs from
                // 0.06 to 0.72.
                scaledImage = JAI.create("subsamplebinarytogray", pb, null);
                
                // Lays out the parent again so containers see the new preferred size.
                this.getParent().doLayout();                
            }
        }

        //if there is an image, show it
        if (scaledImage != null) {
            // Drawn with the transform field, which this class leaves at identity, so the image
            // sits at the translated origin.
            g2d.drawRenderedImage(scaledImage, transform);
        }
        g2d.setColor(Color.black);
        // Recording the zoom lets the next paint skip rescaling when nothing has changed.
        lastZoom = getZoom();
        g2d.dispose();
    }

    /**
     * sets the default container size
     *
     * @param arg0
     */
    @Override
    public void setPreferredSize(Dimension arg0) {
        super.setPreferredSize(arg0);
        // Also kept as defaultSize, which getPreferredSize returns until a page is loaded.
        defaultSize = arg0;
    }

    /**
     * Builds a TiffPrinter from the whole pageSource, not just the visible page, and runs printAll
     * as a Job inside a ProgressDialog owned by this component's window. A null printer from
     * createPrintJob ends the method without a message; a PrinterException shows the print error
     * and any other exception shows the decoder error.
     */
    public void printImage() {
        try {
            TiffPrinter printer
                    = TiffPrinter.createPrintJob(
                            pageSource
                    );
            if (printer != null) {

                final Job<Void> job = new Job<Void>() {

                    @Override
                    public Void call(Job.ProgressListener p)
                            throws
                            PrinterException {
                        p.onMessage(messages.getString("Print"));
                        printer.printAll();

                        return null;
                    }
                };

                ProgressDialog dialog
                        = new ProgressDialog(
                                SwingUtilities.getWindowAncestor(
                                        this));
                dialog.run(
                        job);
            }
        } catch (PrinterException e) {
            JOptionPane.showMessageDialog(
                    this,
                    messages.getString("Print_tiff_error_"),
                    messages.getString("Error"),
                    JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(
                    this,
                    messages.getString("Tiff_decoder_error_"),
                    messages.getString("Error"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
