package com.zalrorel.message.converters;

import com.zalrorel.message.LayoutSettings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextPrinter implements Pageable, Printable {
	private String text = null;
	private boolean keepDelimiter;
	private int linesPerPage;
	private String fontName = null;
	private int fontSize = 0;
	private String paperSizeName = null;
	private String orientationName = null;
	private int leftMargin = 0;
	private int rightMargin = 0;
	private int topMargin = 0;
	private int bottomMargin = 0;
	private int lineSpacing = 0;

	int pageCount = 0;
	ArrayList<String> pages = new ArrayList<>();
	String content = null;

	private static Logger logger = LoggerFactory.getLogger(TextPrinter.class);

	/** Creates a text printer */
	TextPrinter() {
	}

	/**
	 * Sets content to print.
	 * @param content content to print
	 */
	void setContent(String content) {
		this.content = content;
	}

	void configureLayout(int linesPerPage, LayoutSettings printSettings) {
		applyPrintSettings(printSettings);

		this.linesPerPage = linesPerPage;
		text = null;
	}

	/**
	 * Sets new text separator.
	 * @param text new text separator
	 * @param keepDelimiter keep separator in print output
	 */
	void setText(String text, boolean keepDelimiter, LayoutSettings printSettings, boolean isPdfJob) {
		applyPrintSettings(printSettings);

		this.keepDelimiter = keepDelimiter;
		this.text = text;

		//	Replace escape sequences
		for (int i = 0; i < 256; ++i) {
			String s = "<" + Integer.toString(i/16, 16) + Integer.toString(i%16, 16) + ">"; //$NON-NLS-1$ //$NON-NLS-2$
			this.text = this.text.replace(s, "" + ((char)i)); //$NON-NLS-1$
		}
		if (isPdfJob)
			this.text = this.text.replaceAll("\n", "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void applyPrintSettings(LayoutSettings printSettings) {
		fontName = printSettings.getFont();
		fontSize = printSettings.getFontSize();
		paperSizeName = printSettings.getPaperFormat();
		orientationName = printSettings.getOrientation();
		leftMargin = printSettings.getLeftMargin();
		rightMargin = printSettings.getRightMargin();
		topMargin = printSettings.getTopMargin();
		bottomMargin = printSettings.getBottomMargin();
		lineSpacing = printSettings.getLineSpacing();
	}

	/**
	 * Prints the text into the given file.
	 */
	void printToFile(File path) {
		try {
			pageCount = paginate();

			PrinterJob printJob = PrinterJob.getPrinterJob();
			if (printJob == null)
				return;

			printJob.setPageable(this);

			PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
			MediaSizeName paperSize = MediaSizeName.ISO_A4;
			OrientationRequested orientation = OrientationRequested.LANDSCAPE;
			attrs.add(new Destination(path.toURI()));
			try {
				paperSize = (MediaSizeName) MediaSizeName.class.getField(paperSizeName).get(paperSize);
				orientation = (OrientationRequested) OrientationRequested.class.getField(orientationName).get(orientation);
				attrs.add(paperSize);
				attrs.add(orientation);
			} catch (Exception ex) {
				logger.error("Initializing print request", ex); //$NON-NLS-1$
			}

			PrintService[] printServices = PrinterJob.lookupPrintServices();
			boolean hasGenericPrinter = false;
			for (int i = 0; i < printServices.length; ++i) {
				// Where the file separator is not "/", only GenericPostScriptPrinter is used
				if (printServices[i].getName().indexOf("GenericPostScriptPrinter") < 0) { //$NON-NLS-1$
					if (!File.separator.equals("/")) //$NON-NLS-1$
						continue;
				}

				hasGenericPrinter = true;
				MediaPrintableArea[] supportedPrintArea = (MediaPrintableArea[]) printServices[i].getSupportedAttributeValues(MediaPrintableArea.class, DocFlavor.SERVICE_FORMATTED.PAGEABLE, attrs);
				if (supportedPrintArea != null && logger.isTraceEnabled()) {
					for (MediaPrintableArea element : supportedPrintArea) {
						logger.trace("MediaPrintableArea:"); //$NON-NLS-1$
						logger.trace("X : {}", element.getX(MediaPrintableArea.INCH)); //$NON-NLS-1$
						logger.trace("Y : {}", element.getY(MediaPrintableArea.INCH)); //$NON-NLS-1$
						logger.trace("W : {}", element.getWidth(MediaPrintableArea.INCH)); //$NON-NLS-1$
						logger.trace("H : {}", element.getHeight(MediaPrintableArea.INCH)); //$NON-NLS-1$
					}
				}

				printJob.setPrintService(printServices[i]);
				printJob.print(attrs);
				break;
			}

			if (!hasGenericPrinter) {
				throw new PrinterException("GenericPostScriptPrinter not found!"); //$NON-NLS-1$
			}
		} catch (PrinterException ex) {
			throw sneakyThrow(ex);
		}
	}

	@Override
	public int print(Graphics g, PageFormat pageFormat, int paintPageNumber) {
		Graphics2D g2d = (Graphics2D)g;
		g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

		g2d.setColor(Color.black);

		if (paintPageNumber >= pageCount)
			return NO_SUCH_PAGE;

		String pageContent = pages.get(paintPageNumber);
		pageContent = pageContent.replaceAll("\f", " "); //$NON-NLS-1$ //$NON-NLS-2$
		g2d.setFont(new Font(fontName, Font.PLAIN, fontSize));
		int x = 0;
		int y = fontSize + lineSpacing;

		StringTokenizer lines = new StringTokenizer(pageContent, "\n", true); //$NON-NLS-1$
		int emptyLineAccumulator = 1;
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			if (line.equals("\n")) { //$NON-NLS-1$
				// Process empty lines
				if (++emptyLineAccumulator == 1)
					continue;

				y += fontSize + lineSpacing;
			} else {
				emptyLineAccumulator = 0;
				if (line.startsWith("\r") || line.startsWith("\f")) { //$NON-NLS-1$ //$NON-NLS-2$
					if (line.length() > 1) {
						line = line.substring(1);
					} else {
						line = ""; //$NON-NLS-1$
					}
				}

				if (line.endsWith("\r")) { //$NON-NLS-1$
					line = line.substring(0, line.length() - 1);
				}
				while (!line.equals("") && line.charAt(line.length() - 1) == ' ') //$NON-NLS-1$
					line = line.substring(0, line.length() - 1);
				if (!line.equals(""))
					g2d.drawString(line, x, y);

				y += fontSize + lineSpacing;
			}
		}

		return PAGE_EXISTS;
	}

	@Override
	public int getNumberOfPages() {
		return pageCount;
	}

	private int paginate() {
		int pageCount = 0;

		pages.clear();
		if (text != null) {
			final int textLength = text.length();
			int partStartPos = 0;
			int pos = content.indexOf(text);

			if (keepDelimiter) {
				while (pos >= 0) {
					pos += textLength;

					String newPage = content.substring(partStartPos, pos - textLength);

					if (!newPage.trim().equals("")) { //$NON-NLS-1$
						pages.add(content.substring(partStartPos, pos));
						pageCount++;
					}

					partStartPos = pos;
					pos = content.indexOf(text, pos);
				}

				String newPage = content.substring(partStartPos);
				if (!newPage.trim().equals("")) { //$NON-NLS-1$
					pageCount++;
					pages.add(content.substring(partStartPos));
				}
			} else {
				String delimeterAtStart = ""; //$NON-NLS-1$
				if (pos >= 0) {
					String newPage = content.substring(partStartPos, pos);
					if (!newPage.trim().equals("")) { //$NON-NLS-1$
						pages.add(newPage);
						pageCount++;
					}

					partStartPos = pos + textLength;
					pos = content.indexOf(text, partStartPos);

					while (pos >= 0) {
						newPage = content.substring(partStartPos, pos);
						if (!newPage.trim().equals("")) { //$NON-NLS-1$
							pages.add(text + newPage);
							pageCount++;
						}
						partStartPos = pos + textLength;
						pos = content.indexOf(text, partStartPos);
					}

					delimeterAtStart = text;
				}

				String newPage = content.substring(partStartPos);
				if (!newPage.trim().equals("")) { //$NON-NLS-1$
					pageCount++;
					pages.add(delimeterAtStart + newPage);
				}
			}

			return pageCount;
		}			


		char chars[] = content.toCharArray();
		int pageStartPos = 0;
		int lineCount = 0;
		int pos = 0;
		while (pos < chars.length) {
			do {
				if (chars[pos] == '\r') {
					lineCount++;
				} else if (chars[pos] == '\n' && (pos == 0 || chars[pos-1] != '\r')) {
					lineCount++;
				}
				pos++;
			} while (lineCount < linesPerPage && pos < chars.length);

			if (pos < chars.length && chars[pos] == '\n' && pos > 0 && chars[pos-1] == '\r') {
				pos++;
			}

			pages.add(content.substring(pageStartPos, pos));
			lineCount = 0;
			pageStartPos = pos;
		}

		return pages.size();
	}

	@Override
	public PageFormat getPageFormat(int pageIndex) {
		PageFormat result = new PageFormat();
		Paper paper = result.getPaper();

		try {
			MediaSizeName paperSize = MediaSizeName.ISO_A4;
			float[] size;

			paperSize = (MediaSizeName) MediaSizeName.class.getField(paperSizeName).get(paperSize);
			size = MediaSize.getMediaSizeForName(paperSize).getSize(MediaSize.INCH);
			paper.setSize(72*size[0], 72*size[1]);
			paper.setImageableArea(leftMargin, topMargin, paper.getWidth()-leftMargin-rightMargin, paper.getHeight()-topMargin-bottomMargin);

			result.setPaper(paper);
			result.setOrientation(PageFormat.class.getField(orientationName.toUpperCase()).getInt(null));
		} catch (Throwable ex) {
			logger.error("Print page format", ex); //$NON-NLS-1$
		}
	
		return result;
	}

	@Override
	public Printable getPrintable(int pageIndex) {
		return this;
	}

	/** Rethrows a checked exception without wrapping it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
