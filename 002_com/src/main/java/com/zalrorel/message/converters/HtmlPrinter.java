package com.zalrorel.message.converters;

import com.zalrorel.message.HtmlPrintSettings;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.JTextPane;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTMLEditorKit;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Printable interface to print HTML content to a PostScript file.
 * 
 */
public class HtmlPrinter implements Printable {
	
	/**
	 * One pane, kit and document are reused for every document. printHtml replaces the document
	 * content and print reads it, so two prints must not overlap.
	 */
	private final JTextPane editorPane;
	
	private final HTMLEditorKit editorKit;

	private final Document document;

	private static HtmlPrinter instance;
	
	private final boolean enabled = true;

	/**
	 * Pagination state carried between print calls. yOffset is where the current page starts in
	 * the laid-out HTML. sectionHeight is how far the next page advances. All three reset when
	 * print returns NO_SUCH_PAGE and at the start of each printHtml.
	 */
	private double sectionHeight = 0;

	// offset from top of the html page to print.
	private double yOffset = 0;

	private int lastPage = -1;

	private static Logger logger = LoggerFactory.getLogger(HtmlPrinter.class);

	private HtmlPrinter() {
		if (enabled) {
			editorPane = new JTextPane();
			editorKit = new HTMLEditorKit();
			editorPane.setEditorKit(editorKit);
			document = editorKit.createDefaultDocument();
			// Stops the HTML reader from aborting when the content has a meta charset tag.
			document.putProperty("IgnoreCharsetDirective", new Boolean(true));
			editorPane.setDocument(document);
		} else {
			editorPane = null;
			editorKit = null;
			document = null;
		}

	}

	static synchronized HtmlPrinter getInstance() {
		if (instance == null) {
			instance = new HtmlPrinter();
		}
		return instance;
	}

	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int page) {
		if (!enabled) {
			return NO_SUCH_PAGE;
		}
		logger.trace("In print method, orientation: {}", pageFormat
				.getOrientation());
		Graphics2D g2d = (Graphics2D) graphics;
		if (logger.isTraceEnabled()) {
			Rectangle clip = g2d.getClipBounds();
			if (clip != null) {
				logger.trace("First time");
				logger.trace("Clip x: {}", clip.getX());
				logger.trace("Clip y: {}", clip.getY());
				logger.trace("Clip width: {}", clip.getWidth());
				logger.trace("Clip height: {}", clip.getHeight());
			}
		}
		g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
		if (logger.isTraceEnabled()) {
			Rectangle clip = g2d.getClipBounds();
			if (clip != null) {
				logger.trace("After translate");
				logger.trace("Clip x: {}", clip.getX());
				logger.trace("Clip y: {}", clip.getY());
				logger.trace("Clip width: {}", clip.getWidth());
				logger.trace("Clip height: {}", clip.getHeight());
			}
		}
		
		// Width is fixed to the page and height left unbounded, so the layout wraps to the page
		// width. The preferred height then covers the whole document.
		editorPane.setSize((int) pageFormat.getImageableWidth(),
				Integer.MAX_VALUE);
		editorPane.validate();  
		if (logger.isTraceEnabled()) {
			logger.trace("Imageable width: {}", pageFormat.getImageableWidth());
			logger.trace("Imageable x: {}", pageFormat.getImageableX());
			logger.trace("Imageable y: {}", pageFormat.getImageableY());
			logger.trace("Editorpane prefered width: {}", editorPane
					.getPreferredSize().width);
			logger.trace("Editorpane prefered height: {}", editorPane
					.getPreferredSize().height);
		}
		View view = editorPane.getUI().getRootView(editorPane);
		
		double editorPaneWidth = editorPane.getPreferredSize().width;
		// if html page is wider than page format add scale to g2d 
		if (editorPaneWidth > pageFormat.getImageableWidth()) {
			// Example: preferred width 800 and imageable width 400 give scale 0.5. The clip is
			// then measured in content units, so one page holds 2x the page height of HTML.
			double scale = pageFormat.getImageableWidth() / editorPaneWidth;
			logger.trace("Calculated scale: {}", scale);
			g2d.scale(scale, scale);
			Rectangle clip = g2d.getClipBounds();
			logger.trace("Clip x: {}", clip.getX());
			logger.trace("Clip y: {}", clip.getY());
			logger.trace("Clip width: {}", clip.getWidth());
			logger.trace("Clip height: {}", clip.getHeight());
			
		}

		// PrinterJob may call print several times for the same page index. Only a higher index
		// advances yOffset, so repeated calls render the same slice.
		if (page > lastPage) {
			lastPage = page;
			// add excess of page height
			yOffset += sectionHeight;
			// A section starts as one full page high; paintView may shorten it.
			sectionHeight = g2d.getClipBounds().getHeight();
		}
		// yOffset:
		// shift editor pane view bottom corner such way to start print from
		// yOffset
		Rectangle allocation = new Rectangle(0, (int) -yOffset,
				(int) editorPaneWidth, editorPane.getPreferredSize().height);
		// The root view is shifted up by yOffset, so the slice starting at yOffset lands at the
		// top of the page.
		if (paintView(g2d, allocation, view)) {
			return PAGE_EXISTS;
		} else {
			// Reset so the next document starts at its top.
			yOffset = 0;
			sectionHeight = 0;
			lastPage = -1;
			return NO_SUCH_PAGE;
		}
	}

	/**
	 * Paints a View into the graphics2D instance.
	 * 
	 * @param g
	 *            graphics to paint into
	 * @param allocation
	 *            current alloication to view
	 * @param view
	 *            View to paint
	 * @returns true if view is painted and false otherwise
	 */
	private boolean paintView(Graphics2D g, Shape allocation, View view) {
		// Returns true if any leaf view ends at or below the clip top. When every leaf lies above
		// the page, the document is exhausted.
		boolean paint = false;
		Rectangle clip = g.getClipBounds();
		if (view.getViewCount() > 0) {
			int n = view.getViewCount();
			for (int i = 0; i < n; i++) {
				Shape cAlloc = view.getChildAllocation(i, allocation);
				if (cAlloc != null) {
					if (paintView(g, cAlloc, view.getView(i))) {
						paint = true;
					}
				}
			}
		} else {
			// x2 is only logged; overflow to the right is neither clipped nor scaled here.
			double x2 = allocation.getBounds().getX() + allocation.getBounds().getWidth();
			if (x2 >= clip.getWidth()) {
				logger.trace("Exceeds clip bound width: {}", x2);
			}
			if (allocation.getBounds().getMaxY() >= clip.getY()) {
				paint = true;
				// A leaf taller than the page can never fit whole, so it is painted clipped on
				// every page it crosses.
				if (allocation.getBounds().getHeight() > clip.getHeight()
						&& allocation.intersects(clip)) {
					view.paint(g, allocation);
				} else {
					if (allocation.getBounds().getY() >= clip.getY()) {
						if (allocation.getBounds().getMaxY() <= clip.getMaxY()) {
							view.paint(g, allocation);
						} else if (allocation.getBounds().getY() < sectionHeight) {
							sectionHeight = allocation.getBounds().getY();
						}
					}
				}
			}
		}
		return paint;
	}

	/**
	 * Reads html content into the document and prints it to the given file.
	 * @param content html content
	 * @param printToFile file to redirect printing to
	 * @param hps print settings from configuration
	 */
	@SneakyThrows
	public void printHtml(final byte[] content, final File printToFile,
			HtmlPrintSettings hps) {
		if (!enabled) {
			return;
		}
		InputStreamReader reader = null;
		try {
			
			// The body font is set on the stylesheet shared by this kit, so it stays in effect for
			// later calls.
			Style style = editorKit.getStyleSheet().getStyle(
			"body");

			// font of the body text
			StyleConstants.setFontFamily(style, hps.getFont());
			StyleConstants.setFontSize(style, hps.getFontSize());

			// Bytes are decoded with the platform default charset.
			reader = new InputStreamReader(new ByteArrayInputStream(content));
			// Remove previous content
			document.remove(0, document.getLength());
			editorKit.read(reader, document, 0);
			// Start from the top even if an earlier job ended without NO_SUCH_PAGE.
			yOffset = 0;
			sectionHeight = 0;
			lastPage = -1;

			PrinterJob printerJob = PrinterJob.getPrinterJob();
			if (printerJob != null) {
				PageFormat pf = new PageFormat();
				Paper paper = pf.getPaper();
				logger.info("Default paper width: {}", paper.getWidth());
				PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
				final int points = 72; // 72 points = 1 inch
				int microns = 25400; // 1 inch = 25400 microns
				attr.add(new Destination(printToFile.toURI()));
				try {
					// The paper format must be a MediaSizeName field name, e.g. "ISO_A4". The
					// field is static, so the object passed to get is ignored.
					Field f = MediaSizeName.class.getField(hps
							.getPaperFormat());
					MediaSizeName sizeName = (MediaSizeName) f
							.get(MediaSizeName.ISO_A4);
					MediaSize mediaSize = MediaSize.getMediaSizeForName(sizeName);
					// getSize with 25400 microns per unit returns inches. Example: A4 is 8.27 x
					// 11.69 inches, which times 72 is about 595 x 842 points.
					float[] measures = mediaSize.getSize(microns);
					paper.setSize(measures[0] * points, measures[1] * points);
					// Margins are taken as points, the same unit as the paper size.
					paper.setImageableArea(hps.getLeftMargin(), hps
							.getTopMargin(), paper.getWidth()
							- hps.getLeftMargin() - hps.getRightMargin(), paper
							.getHeight()
							- hps.getTopMargin() - hps.getBottomMargin());

					pf.setPaper(paper);
					logger.info("Orientation: {}", PageFormat.class
							.getField(hps.getOrientation().toUpperCase())
							.getInt(null));
					// Orientation must name a PageFormat constant, e.g. "landscape" becomes
					// LANDSCAPE.
					pf.setOrientation(PageFormat.class.getField(
							hps.getOrientation().toUpperCase()).getInt(null));
				} catch (Exception e) {
					// After a failure here the later settings are skipped: paper or orientation
					// keep their defaults.
					logger.error("Initializing print request", e);
				}

				printerJob.setPrintable(this, pf);
				PrintService[] printServices = PrinterJob.lookupPrintServices();
				for (int i = 0, j = printServices.length; i < j; i++) {
					// Where the file separator is "/", the first service is used whatever its
					// name. Elsewhere, only a service whose name contains GenericPostScriptPrinter
					// is used.
					if (printServices[i].getName().indexOf(
							"GenericPostScriptPrinter") < 0
							&& !File.separator.equals("/")) {
						continue;
					}
					printerJob.setPrintService(printServices[i]);
					printerJob.print(attr);
					return;
				}
			}
			// Reached when there is no PrinterJob or no matching service. SneakyThrows lets this
			// checked exception escape undeclared.
			throw new PrinterException("GenericPostScriptPrinter not found!");
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					// ignore closing exception
				}
			}
		}
	}
}
