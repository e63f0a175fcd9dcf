/*
 * Splits a block of text into pages and renders them through the Java print API, with a print
 * service writing the result to a file. A caller sets the text, then picks separator paging with
 * setTextWithSeparator or line-count paging with setLinesPerPage; both copy font, paper,
 * orientation, margin and spacing values into fields. Each print method calls paginate first to
 * fill pages and pageCount. The print job then reads them back through getNumberOfPages,
 * getPageFormat and getPrintable, and print draws one stored page per call.
 */
package com.zalrorel.message.converters;

import com.zalrorel.message.LineSpacingSettings;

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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;

public class TextPagePrinter implements Pageable, Printable {
	
	/**
	 * When non-null, pages are cut at each occurrence of this string; null makes paginate count
	 * lines instead.
	 */
	private String separator = null;
	/**
	 * True keeps the separator at the end of the page it closes; false moves it to the start of
	 * the following page.
	 */
	private boolean includeSeparator;
	/**
	 * Used only in line-count mode. With zero, each page holds exactly one character, because the
	 * do-while in paginate always consumes one before testing.
	 */
	private int linesPerPage;
	private String fontName = null;
	private int fontSize = 0;
	private String paperSizeName = null;
	private String orientationName = null;
	/**
	 * Margins are passed straight to Paper.setImageableArea, so they are in points (1/72 inch).
	 */
	private int leftMargin = 0;
	private int rightMargin = 0;
	private int topMargin = 0;
	private int bottomMargin = 0;
	/**
	 * Added to fontSize to give the vertical advance per line in print.
	 */
	private int lineGap = 0;
	
	/**
	 * Set by paginate; print answers NO_SUCH_PAGE for any index at or beyond it.
	 */
	int pageCount = 0;
	ArrayList<String> pages = new ArrayList<String>();
	String text = null;
	
	TextPagePrinter() {
	}

	void setText(String text) {
		this.text = text;
	}

	void setLinesPerPage(int linesPerPage, LineSpacingSettings settings) {
		applySettings(settings);
		this.linesPerPage = linesPerPage;
		// Clearing the separator is what selects line-count paging in paginate.
		separator = null;
	}

	void setTextWithSeparator(String separator, boolean includeSeparator, LineSpacingSettings settings, boolean convertCR) {
		applySettings(settings);
		this.includeSeparator = includeSeparator;
		this.separator = separator;
		// Replaces each lowercase "<xx>" hex code with the character of that code, so "<0c>"
		// becomes the character with code 12; an uppercase "<0C>" is left as typed.
		for (int i = 0; i < 256; i++) {
			String hexcode = "<" + Integer.toString(i / 16, 16) + Integer.toString(i % 16, 16) + ">";
			this.separator = this.separator.replace(hexcode, "" + (char)i);
		}
		// Runs after the hex replacement, so a "<0a>" in the setting also becomes CRLF here.
		if (convertCR) {
			//convert line feeds in the separator to CRLF
			this.separator = this.separator.replaceAll("\n", "\r\n");
		}
	}

	private void applySettings(LineSpacingSettings settings) {
		fontName = settings.getFont();
		fontSize = settings.getFontSize();
		paperSizeName = settings.getPaperFormat();
		orientationName = settings.getOrientation();
		leftMargin = settings.getLeftMargin();
		rightMargin = settings.getRightMargin();
		topMargin = settings.getTopMargin();
		bottomMargin = settings.getBottomMargin();
		lineGap = settings.getLineSpacing();
	}
	
	
	/**
	 * paginate must run before the job starts, since the job asks getNumberOfPages for the page
	 * count.
	 */
	void printToGenericPostScript( File outputFile) throws PrinterException {
		
		pageCount = paginate();
		
	    PrinterJob job = PrinterJob.getPrinterJob();
	    if (job != null) {
	    	job.setPageable(this);
		    PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
		    MediaSizeName defaultPaperSize = MediaSizeName.ISO_A4;
		    OrientationRequested defaultOrientation = OrientationRequested.LANDSCAPE;
		    // Added before the try so the output file is set even when a paper or orientation name
		    // is unknown.
		    attributes.add(new Destination(outputFile.toURI()));
		    try {
		    	// An unknown paper or orientation name throws here; the catch only prints it, and
		    	// every attribute after the failing one is not added.
		    	attributes.add((MediaSizeName)MediaSizeName.class.getField(paperSizeName).get(defaultPaperSize));
		    	float[] size = MediaSize.getMediaSizeForName(MediaSizeName.ISO_A4).getSize(MediaSize.INCH);
		    	System.out.println(size[0]);
		    	System.out.println(size[1]);
		    	attributes.add((OrientationRequested)OrientationRequested.class.getField(orientationName).get(defaultOrientation));
		    	attributes.add(new Destination(outputFile.toURI()));
		    } catch( Exception e) {
		    	e.printStackTrace();
		    }
		    PrintService psSelected = null;
		    PrintService[] pservices = PrinterJob.lookupPrintServices();
		    for (PrintService ps : pservices) {
		    	// Takes the first service whose name contains the text; on systems whose file
		    	// separator is "/", the first service found is taken whatever its name.
		    	if (ps.getName().indexOf("GenericPostScriptPrinter") >= 0 || File.separator.equals("/")) {
		    		psSelected = ps;
		    					    		
		    		MediaPrintableArea[] areas = (MediaPrintableArea[])ps.getSupportedAttributeValues(MediaPrintableArea.class, DocFlavor.SERVICE_FORMATTED.PAGEABLE, attributes);
		    		if (areas != null) {
		    			for (MediaPrintableArea area : areas) {
		    				System.out.println(area.getX(MediaSize.INCH));
		    				System.out.println(area.getY(MediaSize.INCH));
		    				System.out.println(area.getWidth(MediaSize.INCH));
		    				System.out.println(area.getHeight(MediaSize.INCH));
		    				System.out.println("---");
		    			}
		    		}
		    		break;
		    	}
		    }
		    
		    if (psSelected != null) {
		    	job.setPrintService(psSelected);
		    } else {
		    	// Without a matching service nothing is printed and the caller gets this
		    	// exception.
		    	throw new PrinterException("GenericPostScriptPrinter not found!");
		    }
	    	job.print(attributes);
	    }
	}
	
	/**
	 * Prints through a DocPrintJob with the Printable flavor instead of PrinterJob, defaulting to
	 * portrait; the service lookup is filtered by that flavor and the attributes built here.
	 */
	void printToViperPrinter( File outputFile) {
		
		pageCount = paginate();
		
		DocFlavor.SERVICE_FORMATTED flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
		PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
	    MediaSizeName defaultPaperSize = MediaSizeName.ISO_A4;
	    OrientationRequested defaultOrientation = OrientationRequested.PORTRAIT;
	    OrientationRequested orientation = null;
	    attributes.add(new Destination(outputFile.toURI()));
	    try {
	    	attributes.add((MediaSizeName)MediaSizeName.class.getField(paperSizeName).get(defaultPaperSize));
	    	System.out.println("Orientation: " + orientationName);
	    	orientation = (OrientationRequested)OrientationRequested.class.getField(orientationName).get(defaultOrientation);
	    	System.out.println(orientation);
	    	attributes.add(orientation);
	    	attributes.add(new Destination(outputFile.toURI()));
	    } catch( Exception e) {
	    	e.printStackTrace();
	    }

	    PrintService[] services = PrintServiceLookup.lookupPrintServices(flavor, attributes);

	    for (int i = 0; i < services.length; i++) {
		    System.out.println("selected printer " + services[i].getName());
	    	// On a system whose file separator is "/", every service found matches, and the first
	    	// one prints.
	    	if (services[i].getName().indexOf("ViperKlassikPrinter") >= 0 || File.separator.equals("/")) {
	    		try {
	    			DocPrintJob docPrintJob = services[i].createPrintJob();
					SimpleDoc doc = new SimpleDoc(this, flavor, null);
					
					// Opens a page dialog for the first matching service.
					PageFormat pageFormat = PrinterJob.getPrinterJob().pageDialog(new PageFormat());
					System.out.println(pageFormat.getImageableX() / 72.0);
					System.out.println(pageFormat.getImageableY() / 72.0);
					System.out.println(pageFormat.getImageableWidth() / 72.0);
					System.out.println(pageFormat.getImageableHeight() / 72.0);
					
					// PageFormat values are in points, so dividing by 72 gives inches; a 72-point
					// imageable X becomes 1.0 inch.
					MediaPrintableArea area = new MediaPrintableArea(
							(float)(pageFormat.getImageableX()) / (float) 72.0,
							(float)(pageFormat.getImageableY()) / (float) 72.0,
							(float)(pageFormat.getImageableWidth()) / (float) 72.0,
							(float)(pageFormat.getImageableHeight()) / (float) 72.0,
							MediaSize.INCH);
					attributes.add(area);
					
	    			docPrintJob.print(doc, attributes);
				} catch (PrintException e) {
					System.err.println(e);
					// Wraps the checked PrintException because this method declares no exceptions.
					throw new RuntimeException(e);
				}
				break;
	    	}
	    }
		
	}
	
	/**
	 * Only the PrinterJob path is used for export; printToViperPrinter is not called from here.
	 */
	void exportPostScript( File outputFile) throws PrinterException {
		
		printToGenericPostScript(outputFile);
		
	}
	
	public int print(Graphics g, PageFormat pf, int page) {
        Graphics2D g2 = (Graphics2D) g;
        // Moves the origin to the imageable area's corner, so x = 0 is the left margin.
        g2.translate(pf.getImageableX(), pf.getImageableY());
        g2.setColor(Color.black);
        
        if (page >= pageCount) {
        	return NO_SUCH_PAGE;
        }

        // Form feeds become spaces, so a page separator containing them is not drawn as a control
        // character.
        String text = pages.get(page).replaceAll("\f", " ");
        
        g2.setFont(new Font(fontName, Font.PLAIN, fontSize));
        int x = 0;
        // y is the baseline of the first line; with fontSize 10 and lineGap 1 it is 11, and each
        // line adds another 11.
        int y = fontSize + lineGap;
        int spacer = fontSize + lineGap;
        int newlines = 1;
        // Delimiters are returned as tokens so blank lines can be counted. For "a\n\nb": "a" is
        // drawn at y = 11 and y becomes 22; the first "\n" sets newlines to 1 and adds nothing;
        // the second sets it to 2 and adds 11; "b" is drawn at 33, one blank line below.
        StringTokenizer st = new StringTokenizer(text, "\n", true);
        while (st.hasMoreTokens()) {
        	String line = st.nextToken();
        	if (line.equals("\n")) {
        		newlines++;
        		if (newlines == 1) {
        			continue;
        		} else {
        			y += spacer;
        			continue;
        		}
        	} else {
        		newlines = 0;
        	}
        	if (line.startsWith("\r")) {
        		if (line.length() > 1) {
        			line = line.substring(1);
        		} else {
        			line = "";
        		}
        	}
        	if (line.startsWith("\f")) {
        		if (line.length() > 1) {
        			line = line.substring(1);
        		} else {
        			line = "";
        		}
        	}
        	// A CRLF line ending leaves "\r" at the end of the token before "\n", which is cut
        	// here.
        	if (line.endsWith("\r")) {
        		line = line.substring(0, line.length() - 1);
        	}
        	// Trailing spaces are dropped; a line left empty is skipped but still advances y.
        	while (!line.equals("") && line.charAt(line.length() - 1) == ' ') {
        		line = line.substring(0, line.length() - 1);
        	}
        	if (!line.equals("")) {
        		g2.drawString(line, x, y);
        	}
        	y += spacer;
        }
        return Printable.PAGE_EXISTS;

	}
	/**
	 * Stays 0 until a print method has run paginate.
	 */
	public int getNumberOfPages() {
		return pageCount;
	}
	/**
	 * Rebuilds pages from text and returns the page count; pages whose text is blank after
	 * trimming are left out in separator mode.
	 */
	private int paginate() {
		pages.clear();
		if (separator != null) {
			int count = 0;
			int sep = separator.length();
			
			int start = 0;
			int pos = text.indexOf(separator);
			// With "|" as separator, "A|B|" gives pages "A|" and "B|"; the empty rest is skipped.
			if (includeSeparator) {
				while (pos >= 0) {
					int endPos = pos + sep;
					// Tests only the text before the separator, so a page holding nothing but
					// whitespace and the separator is dropped while start still moves past it.
					if (!text.substring(start, endPos - sep).trim().equals("")) {
						pages.add(text.substring(start, endPos));
						count++;
					}
					start = endPos;
					pos = text.indexOf(separator, start);
				}
				if (!text.substring(start).trim().equals("")) {
					count++;	
					pages.add(text.substring(start));
				}
			} else {
				// With "|" as separator, "A|B|C" gives "A", "|B" and "|C": only the first page
				// lacks the separator.
				String prefix = "";
				if (pos >= 0) {
					String str = text.substring(start, pos);
					if (!str.trim().equals("")) {
						pages.add(str);
						count++;
					}
					start = pos + sep;
					pos = text.indexOf(separator, start);
					while (pos >= 0) {
						String pageStr = text.substring(start, pos); 
						if (!pageStr.trim().equals("")) {
							pages.add(separator + pageStr);
							count++;
						}
						start = pos + sep;
						pos = text.indexOf(separator, start);
					}
					prefix = separator;
				} 
				String str = text.substring(start);
				if (!str.trim().equals("")) {
					pages.add(prefix + str);
					count++;	
				}
			}
			return count;
		} else {
			char[] chars = text.toCharArray();
			int pos = 0;
			int start = 0;
			int lineCount = 0;

			// Counts each "\r", and each "\n" not preceded by "\r", so CRLF counts as one line.
			while (pos < chars.length) {
				do {
					if (chars[pos] == '\r') {
						lineCount++;
					} else if (chars[pos] == '\n') {
						if (pos == 0 || chars[pos-1] != '\r') {
							lineCount++;
						}
					}
					pos++;
				} while (lineCount < linesPerPage && pos < chars.length);
				// If the page ends on the "\r" of a CRLF, the "\n" is pulled onto this page. With
				// linesPerPage 2, "a\r\nb\r\nc" gives "a\r\nb\r\n" and "c".
				if (pos < chars.length) {
					if (chars[pos] == '\n') {
						if (pos > 0) {
							if (chars[pos-1] == '\r') {
								pos++;
							}
						}
					}
				}
				pages.add(text.substring(start, pos));
				lineCount = 0;
				start = pos;
			}
			return pages.size();
		}
	}
	/**
	 * Returns the same format for every page index. The paper name is looked up as a MediaSizeName
	 * constant (the argument to get is ignored for a static field), and inches times 72 give
	 * points; A4 is about 595 by 842, so 72-point margins leave about 451 by 698.
	 */
	public PageFormat getPageFormat(int pageIndex) {
		PageFormat pf = new PageFormat();
        Paper p = pf.getPaper();
		try {
		    MediaSizeName defaultPaperSize = MediaSizeName.ISO_A4;
	    	float[] size = MediaSize.getMediaSizeForName((MediaSizeName)MediaSizeName.class.getField(paperSizeName).get(defaultPaperSize)).getSize(MediaSize.INCH);
	        p.setSize(size[0] * 72, size[1] * 72);
	        
	        //the imageable area is the paper less the configured margins
			p.setImageableArea(leftMargin, topMargin, p.getWidth() - leftMargin - rightMargin, p.getHeight() - topMargin - bottomMargin);
		    pf.setPaper(p);	    	
		    // The orientation name, uppercased, must match a PageFormat constant such as
		    // LANDSCAPE. If this or the paper lookup fails, the default format stays for whatever
		    // was not set.
		    pf.setOrientation(PageFormat.class.getField(orientationName.toUpperCase()).getInt(null));
		} catch( Throwable e) {
			e.printStackTrace(System.out);
		}
		return pf;
	}
	public Printable getPrintable(int pageIndex) {
		return this;
	}

	/**
	 * Closes the file before throwing, so the callers' search loops in main do not leave it open
	 * when a header line is missing.
	 */
	private static String readRequiredLine(RandomAccessFile raf) throws IOException {
		String line = raf.readLine();
		if (line == null) {
			raf.close();
			throw new IOException("Expected line not found");
		}
		return line;
	}
	
	
	
	/**
	 * Manual run: pages a text file at each form feed plus line feed, keeping the separator,
	 * exports it, then rewrites two header lines of the output in place.
	 */
	public static void main(String[] args) throws Exception {
		TextPagePrinter tpp = new TextPagePrinter();
		File outputFile = new File("h:/input.txt");
		FileInputStream fis = new FileInputStream(outputFile);
		byte[] data = new byte[(int) outputFile.length()];
		fis.read(data);
		fis.close();
		tpp.setText(new String(data));
		LineSpacingSettings settings = new LineSpacingSettings();
		settings.setFont("Courier New");
		settings.setFontSize(10);
		settings.setPaperFormat("ISO_A4");
		settings.setOrientation("REVERSE_LANDSCAPE");
		settings.setLeftMargin(72);
		settings.setRightMargin(72);
		settings.setTopMargin(72);
		settings.setBottomMargin(72);
		settings.setLineSpacing(1);
		tpp.setTextWithSeparator("<0c><0a>", true, settings, true);
		tpp.exportPostScript(new File("h:/res_reverse_landscape.ps"));
		
		
		final RandomAccessFile raf = new RandomAccessFile(new File("h:/res_reverse_landscape.ps"), "rw");
		long pos = 0l;
		// pos holds the start of the line about to be read, so on a match the seek returns to that
		// line's first byte and the write begins there.
		while (!readRequiredLine(raf).startsWith("%%ViewingOrientation: ")) {
			pos = raf.getFilePointer();
		}
		raf.seek(pos);
		raf.writeBytes("%%ViewingOrientation: 0 -1 1 0\n");
		
		raf.seek(0l);
		pos = 0l;
		while (!readRequiredLine(raf).startsWith("%%Orientation: ")) {
			pos = raf.getFilePointer();
		}
		raf.seek(pos);
		raf.writeBytes("%%Orientation: Landscape\n");
		
		raf.close();		
	}

}
