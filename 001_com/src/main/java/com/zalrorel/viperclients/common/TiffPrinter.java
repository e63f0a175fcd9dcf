/*
 * Prints multi-page TIFF data through java.awt.print, acting as both the Pageable and the
 * Printable for its PrinterJob. printTiff builds a PageFormat from settings, resolving the paper
 * and orientation names as constant names by reflection and using margins as points, then prints
 * at once on the shared static instance. createPrintJob uses the default page with no margins and
 * an orientation taken from the first page, shows the print dialog and returns a fresh printer for
 * printAll. Both set source, pageFormat and the page cache before the job starts, because the
 * print callbacks read them.
 */
package com.zalrorel.viperclients.common;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.zalrorel.viperclients.common.image.ImageSequence;
import com.zalrorel.viperclients.common.image.TiffStreamImages;
import com.zalrorel.viperclients.common.utils.Generic;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Locale;

import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

/**
 * Serves every page of an ImageSequence scaled to fit the imageable area. Decoded pages are held
 * only weakly so they can be reloaded after being collected.
 */
public final class TiffPrinter implements Pageable, Printable {

    /**
     * Every instance gets its own PrinterJob when it is constructed.
     */
    private final PrinterJob printerJob = PrinterJob.getPrinterJob();

    private ImageSequence source;

    private PageFormat pageFormat;

    /**
     * One slot per page; a slot is null until that page is first painted.
     */
    private WeakReference<RenderedImage>[] pageCache;

    /**
     * Shared by printTiff, which reconfigures it on every call.
     */
    static TiffPrinter instance = new TiffPrinter();

    private TiffPrinter() {}
    
    /**
     * Identity transform, so the image is placed only by the translate and scale applied to the
     * graphics.
     */
    private static final AffineTransform identity = new AffineTransform();

	/**
	 * The same Printable and PageFormat are returned for every index; the index is not checked
	 * here.
	 */
	public Printable getPrintable(int arg0) throws IndexOutOfBoundsException {
		return this;
	}

	public PageFormat getPageFormat(int arg0) throws IndexOutOfBoundsException {
		return pageFormat;
	}

	public int getNumberOfPages() {
		return pageCache.length;
	}

	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
		// Out-of-range indexes return NO_SUCH_PAGE, which tells the print system there are no more
		// pages.
		if (pageIndex < 0 || pageIndex >= pageCache.length) {
			return NO_SUCH_PAGE;
		}
		paintPage(graphics, pageFormat, pageIndex);
		return PAGE_EXISTS;
	}

	public void paintPage(Graphics graphics, PageFormat pageFormat, int pageIndex) {
		final Graphics2D g = (Graphics2D) graphics;

		// A slot that was never filled and a reference already cleared both lead to a fresh decode
		// below.
		RenderedImage page = pageCache[pageIndex] == null ? null : pageCache[pageIndex].get();

		if (page == null) {
			try {
				page = source.getPage(pageIndex);
				pageCache[pageIndex] = new WeakReference<RenderedImage>(page);
			} catch (Exception e) {
				// Decode failures are rethrown unchecked, with the page index in the message.
				throw new IllegalStateException("Page " + pageIndex + " could not be decoded", e);
			}
		}

		g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

		// The smaller ratio makes the page fit both ways. Example: an imageable area of 468x648 pt
		// and a page of 2480x3508 px give min(0.1887, 0.1847) = 0.1847.
		final double ratio = Math.min(pageFormat.getImageableWidth() / page.getWidth(), pageFormat.getImageableHeight()
		        / page.getHeight());
		g.scale(ratio, ratio);

		g.drawRenderedImage(page, identity);
		g.dispose();
	}

    public static void printTiff(byte[] tiffAsBytes, GeneralSettings printSettings) throws IOException, PrinterException {
        final PageFormat pageFormat = new PageFormat();
        final Paper paper = new Paper();

        final MediaSizeName mediaSizeName = MediaSizeName.ISO_A4; // Default
        MediaSize mediaSize;

        try {

            // paperFormat must name a public static field of MediaSizeName, such as "ISO_A4". The
            // instance argument to get is ignored for a static field. Any failure prints the trace
            // and falls back to A4.
            final Field field = MediaSizeName.class.getField(printSettings.paperFormat);
            mediaSize = MediaSize.getMediaSizeForName((MediaSizeName) field.get(mediaSizeName));

        } catch (Exception e) {

            e.printStackTrace();
            mediaSize = MediaSize.getMediaSizeForName(mediaSizeName);

        }

        // 25400 micrometres is one inch, so getSize returns inches, and times 72 gives points; A4
        // comes out near 595 x 842 pt.
        final float[] mediaSizeInInches = mediaSize.getSize(25400);
        paper.setSize(mediaSizeInInches[0] * 72f, mediaSizeInInches[1] * 72f);
        // Margins are used as points; the imageable width is the paper width minus the left and
        // right margins, and the height likewise.
        paper.setImageableArea(printSettings.leftMargin, printSettings.topMargin,
                        paper.getWidth() - printSettings.leftMargin - printSettings.rightMargin,
                        paper.getHeight() - printSettings.topMargin - printSettings.bottomMargin);

        pageFormat.setPaper(paper);

        try {

            // The orientation text is upper-cased with the English locale and read as a PageFormat
            // constant, so "landscape" selects LANDSCAPE.
            final Field field = PageFormat.class.getField(printSettings.orientation.toUpperCase(Locale.ENGLISH));
            pageFormat.setOrientation(field.getInt(null));

        } catch (Exception e) {

            e.printStackTrace();
            pageFormat.setOrientation(PageFormat.PORTRAIT);

        }

        pageFormat.setPaper(paper);

        instance.pageFormat = pageFormat;
        instance.source = new TiffStreamImages(new ByteArraySeekableStream(tiffAsBytes));
        // The cache length is the page count reported by getNumberOfPages, so it must be set
        // before the job is started.
        instance.allocatePageCache(instance.source.getPageCount());

        instance.printerJob.setPrintService(printSettings.getPrintService());
        instance.printerJob.setPageable(instance);
        instance.printerJob.setJobName("acme client application tiff print");
        instance.printerJob.setPrintable(instance, instance.pageFormat);
        // Copies and the print service both come from the settings.
        instance.printerJob.setCopies(printSettings.getCopies());
        instance.printerJob.print();
    }


    public static TiffPrinter createPrintJob(ImageSequence source) throws IOException {
        // Builds a separate instance, so the shared one used by printTiff is left untouched.
        final TiffPrinter printer = new TiffPrinter();
        printer.source = source;
        printer.pageFormat = printer.printerJob.defaultPage();
        final Paper paper = printer.pageFormat.getPaper();
        // The imageable area covers the whole sheet, so pages are scaled edge to edge with no
        // margins.
        paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
        printer.pageFormat.setPaper(paper);
        printer.pageFormat.setOrientation(getOrientation(printer.source));
        printer.allocatePageCache(printer.source.getPageCount());

        printer.printerJob.setPrintable(printer, printer.pageFormat);
        printer.printerJob.setPageable(printer);
        printer.printerJob.setJobName("acme client application tiff print");
        // Returns null when the user cancels the print dialog; otherwise the caller starts
        // printing with printAll.
        return printer.printerJob.printDialog() ? printer : null;
    }

    public void printAll() throws PrinterException {
        printerJob.print();
    }

    private void allocatePageCache(final int pageCount) {
        // Creates pageCount empty slots.
        pageCache = Generic.cast(new WeakReference[pageCount]);
    }

    private static int getOrientation(ImageSequence source) {
        try {
            RenderedImage image = source.getPage(0);
            // A page wider than tall prints landscape; a square page or a first page that fails
            // with IOException prints portrait.
            return image.getWidth() > image.getHeight() ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT;
        } catch (IOException e) {
            return PageFormat.PORTRAIT;
        }
    }


}
