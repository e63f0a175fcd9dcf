/*
 * Prints HTML bytes through the Java print API to a file destination, splitting the content into
 * pages by hand. printHtml sets the body font from the settings, loads the HTML into a Swing text
 * pane, sets paper size, margins and orientation, and then registers this object as the job's
 * Printable. The job calls print once or more per page index. print lays the pane out to the page
 * width, scales it down if it is wider, and paints the leaf views that fall on the current page,
 * shifted up by the height already printed. The fields offset, lastPageBottom and lastPage carry
 * this paging state from call to call.
 */
package com.zalrorel.message.converters;

import com.zalrorel.message.HtmlPrintingSettings;

import java.awt.BorderLayout;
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
import java.io.FileReader;
import java.io.InputStreamReader;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class HtmlPrinter implements Printable {
    private final JTextPane pane;
    private final HTMLEditorKit editorKit;
    private final Document document;
    /**
     * getInstance creates this shared instance lazily under the class lock. The paging state
     * belongs to this single object.
     */
    private static HtmlPrinter instance;
    
    private final boolean enabled = true;
    
    /**
     * Page-relative y where the next page should start. It starts as the page's clip height and
     * drops to the top of the first leaf that would be cut off.
     */
    private double lastPageBottom = 0.0;
    /**
     * Document height already covered by earlier pages. It is subtracted from the root
     * allocation's y so the current page's content lands inside the clip.
     */
    private double offset = 0.0;
    /**
     * Highest page index laid out so far. The job may call print more than once for one index, so
     * offset advances only once per new index.
     */
    private int lastPage = -1;
    
    private HtmlPrinter() {
        pane = new JTextPane();
        editorKit = new HTMLEditorKit();
        pane.setEditorKit(editorKit);
        document = editorKit.createDefaultDocument();
        // Tells HTMLEditorKit to ignore a meta charset tag in the HTML instead of stopping the
        // read to change the charset.
        document.putProperty("IgnoreCharsetDirective", new Boolean(true));
        pane.setDocument(document);
    }
    
    static synchronized HtmlPrinter getInstance() {
        if (instance == null) {
            instance = new HtmlPrinter();
        }
        return instance;
    }
    
    public int print(Graphics g, PageFormat pf, int page_index) {
        System.out.println("In print method, orientation: " + pf.getOrientation());
        
        Graphics2D g2d = (Graphics2D) g;
        Rectangle clip = g2d.getClipBounds();
        System.out.println("first time");
        System.out.println("clip x: " + clip.getX());
        System.out.println("clip y: " + clip.getY());
        System.out.println("clip width: " + clip.getWidth());
        System.out.println("clip height: " + clip.getHeight());
        
        // Moves the origin to the top-left of the printable area, so later clip bounds are
        // relative to it.
        g2d.translate(pf.getImageableX(), pf.getImageableY());
        clip = g2d.getClipBounds();
        System.out.println("after translate");
        System.out.println("clip x: " + clip.getX());
        System.out.println("clip y: " + clip.getY());
        System.out.println("clip width: " + clip.getWidth());
        System.out.println("clip height: " + clip.getHeight());
        
        // Fixes the width to the page width and leaves the height open, so the HTML wraps to the
        // page and lays out at its full height.
        pane.setSize((int) pf.getImageableWidth(), Integer.MAX_VALUE);
        pane.validate();
        System.out.println("imageable width: " + pf.getImageableWidth());
        System.out.println("imageable x: " + pf.getImageableX());
        System.out.println("imageable y: " + pf.getImageableY());
        System.out.println("editorpane prefered width: " + pane.getPreferredSize().width);
        System.out.println("editorpane prefered height: " + pane.getPreferredSize().height);
        View v = pane.getUI().getRootView(pane);
        double prefWidth = pane.getPreferredSize().width;
        // Only content wider than the page is shrunk. For example, a preferred width of 800 on a
        // 468-point page gives a scale of 0.585, so the clip in user space grows by 1 / 0.585 and
        // more content fits on each page.
        if (prefWidth > pf.getImageableWidth()) {
            double scale = pf.getImageableWidth() / prefWidth;
            System.out.println("calculated scale: " + scale);
            g2d.scale(scale, scale);
            clip = g2d.getClipBounds();
            System.out.println("clip x: " + clip.getX());
            System.out.println("clip y: " + clip.getY());
            System.out.println("clip width: " + clip.getWidth());
            System.out.println("clip height: " + clip.getHeight());
        }
        // For example, if page 0 has a clip height of 648 and a paragraph runs from 600 past 648,
        // lastPageBottom drops to 600. Page 1 then gets an offset of 600 and draws that paragraph
        // at y 0.
        if (page_index > lastPage) {
            lastPage = page_index;
            offset += lastPageBottom;
            lastPageBottom = g2d.getClipBounds().getHeight();
        }
        boolean ret = paintViews(g2d, new Rectangle(0, (int) -offset, (int) prefWidth, pane.getPreferredSize().height), v);
        // False means no leaf reaches the top of this page, so the content has ended. State is
        // reset for the next job.
        if (ret) {
            return PAGE_EXISTS;
        }
        else {
            offset = 0.0;
            lastPageBottom = 0.0;
            lastPage = -1;
            return NO_SUCH_PAGE;
        }
    }
    
    /**
     * Walks the view tree, mapping each child's allocation down to the leaves, and paints only the
     * leaves. It returns true if any leaf ends at or below the top of the clip.
     */
    private boolean paintViews(Graphics2D g2d, Shape allocation, View rootView) {
        boolean ret = false;
        Rectangle clip = g2d.getClipBounds();
        if (rootView.getViewCount() > 0) {
            for (int i = 0; i < rootView.getViewCount(); i++) {
                Shape a = rootView.getChildAllocation(i, allocation);
                if (a != null) {
                    boolean b = paintViews(g2d, a, rootView.getView(i));
                    if (b) ret = true;
                }
            }
        }
        else {
            double maxWidth = allocation.getBounds().getX() + allocation.getBounds().getWidth();
            if (maxWidth >= clip.getWidth()) {
                System.out.println("exceeds clip bound width: " + maxWidth);
            }
            if (allocation.getBounds().getMaxY() >= clip.getY()) {
                ret = true;
                // A leaf taller than a whole page is painted whenever it touches the clip, so
                // successive pages show successive slices of it.
                if (allocation.getBounds().getHeight() > clip.getHeight() && allocation.intersects(clip)) {
                    rootView.paint(g2d, allocation);
                }
                else {
                    // Leaves that start above the clip were printed on an earlier page. A leaf
                    // that starts on this page but runs past its bottom is skipped, and the
                    // highest such top becomes the start of the next page.
                    if (allocation.getBounds().getY() >= clip.getY()) {
                        if (allocation.getBounds().getMaxY() <= clip.getMaxY()) {
                            rootView.paint(g2d, allocation);
                        }
                        else if (allocation.getBounds().getY() < lastPageBottom) {
                            lastPageBottom = allocation.getBounds().getY();
                        }
                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * The bytes are decoded with the platform default charset because the reader gets none. dest
     * receives the printed output through the Destination attribute.
     */
    public void printHtml(byte[] bytes, File dest, HtmlPrintingSettings settings) throws Exception {
        InputStreamReader ir = null;
        try {
            Style defaultStyle = editorKit.getStyleSheet().getStyle("body");
            StyleConstants.setFontFamily(defaultStyle, settings.getFontFamily());
            StyleConstants.setFontSize(defaultStyle, settings.getFontSize());
            
            ir = new InputStreamReader(new ByteArrayInputStream(bytes));
            // The shared document is cleared first so content from an earlier call does not
            // remain.
            document.remove(0, document.getLength());
            editorKit.read(ir, document, 0);
            PrinterJob job = PrinterJob.getPrinterJob();
            if (job != null) {
                PageFormat pageFormat = new PageFormat();
                Paper paper = pageFormat.getPaper();
                System.out.println("default paper width: " + paper.getWidth());
                
                PrintRequestAttributeSet pra = new HashPrintRequestAttributeSet();
                pra.add(new Destination(dest.toURI()));
                try {
                    // The media size name must be the name of a public static field of
                    // MediaSizeName, such as "ISO_A4". Any failure in this block is only printed,
                    // and the steps before it stay applied.
                    MediaSizeName msn = (MediaSizeName)MediaSizeName.class.getField(settings.getMediaSizeName()).get(MediaSizeName.ISO_A4);
                    MediaSize ms = MediaSize.getMediaSizeForName(msn);
                    float[] sizes = ms.getSize(MediaSize.INCH);
                    
                    // Inches are converted to points at 72 per inch. For example, A4's 8.27 x
                    // 11.69 in becomes about 595 x 842.
                    paper.setSize(sizes[0] * 72, sizes[1] * 72);
                    // Margins are in points, and the printable width is the paper width minus the
                    // left and right margins.
                    paper.setImageableArea(settings.getLeftMargin(), settings.getTopMargin(), paper.getWidth() - settings.getLeftMargin() - settings.getRightMargin(), paper.getHeight() - settings.getTopMargin() - settings.getBottomMargin());
                    pageFormat.setPaper(paper);
                    
                    System.out.println("Orientation: " + PageFormat.class.getField(settings.getOrientation().toUpperCase()).getInt(null));
                    // The orientation text is uppercased to match a PageFormat constant name;
                    // "landscape", for example, becomes LANDSCAPE.
                    pageFormat.setOrientation(PageFormat.class.getField(settings.getOrientation().toUpperCase()).getInt(null));
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
                job.setPrintable(this, pageFormat);
                PrintService[] prs = PrinterJob.lookupPrintServices();
                for (int i = 0, n = prs.length; i < n; i++) {
                    // Uses the first service whose name contains that text. Where the file
                    // separator is "/", the first listed service is used instead.
                    if (prs[i].getName().indexOf("GenericPostScriptPrinter") >= 0 || File.separator.equals("/")) {
                        job.setPrintService(prs[i]);
                        job.print(pra);
                        return;
                    }
                }
            }
            // Reached when no job exists or no service matched.
            throw new PrinterException("GenericPostScriptPrinter not found!");
        }
        finally {
            // Resetting here clears the paging state even when printing throws.
            offset = 0.0;
            lastPageBottom = 0.0;
            lastPage = -1;
            if (ir != null) {
                try {
                    ir.close();
                }
                catch (Exception ex) {
                }
            }
        }
    }
    
    public static void showTestFrame(String[] args) throws Exception {
        // Uses a new instance rather than getInstance, so the shared printer's state is left
        // untouched.
        HtmlPrinter printer = new HtmlPrinter();
        
        StyleSheet styleSheet = printer.editorKit.getStyleSheet();
        Style defaultStyle = styleSheet.getStyle("body");
        StyleConstants.setFontFamily(defaultStyle, "Monospaced");
        styleSheet.addCSSAttribute(defaultStyle, CSS.Attribute.FONT_SIZE, "30pt");
        printer.editorKit.getStyleSheet().addRule("body { font-size: 100pt; }");
        
        FileReader fr = new FileReader("c:/temp/for ftp/1234_RechnungVR0407113.html");
        try {
            printer.editorKit.read(fr, printer.document, 0);
        }
        finally {
            fr.close();
        }
        
        JFrame frame = new JFrame("Test");
        frame.getContentPane().add(new JScrollPane(printer.pane), BorderLayout.CENTER);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(400, 300);
        frame.setVisible(true);
        
    }
}
