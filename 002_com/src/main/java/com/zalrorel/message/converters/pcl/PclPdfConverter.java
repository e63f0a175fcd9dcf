/*
 * Turns a PCL job into a PDF 1.5 file in two phases. While the PclProcessor base parses input, the
 * handle overrides buffer printable characters in pendingText, turn them into text runs stored in
 * currentLine together with the position and rotation in effect, and move the shared state.cursor
 * for spaces, tabs and line controls. endCommand moves each non-empty currentLine into lines.
 * writePdf, called afterwards, writes one PDF page per entry, then the catalog, page tree, fonts,
 * cross-reference table and trailer, numbering objects from one counter and recording byte offsets
 * in xrefOffsets.
 */
package com.zalrorel.message.converters.pcl;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.zalrorel.message.converters.pcl.pdf.Counter;
import com.zalrorel.message.converters.pcl.pdf.CountingPrintStream;
import com.zalrorel.message.converters.pcl.pdf.PageInfo;
import com.zalrorel.message.converters.pcl.pdf.SortedLongMap;
import com.zalrorel.message.converters.pcl.pdf.StringSet;

public class PclPdfConverter extends PclProcessor {
    String lineSeparator = System.getProperty("line.separator");
    /**
     * The only source of PDF object numbers, shared by pages, streams, lengths and fonts.
     */
    Counter objectIds = new Counter();
    /**
     * Object id to byte offset in out, filled just before each object is written and read back by
     * writeTrailer to build the xref table.
     */
    SortedLongMap xrefOffsets = new SortedLongMap();
    PageInfo pageTree = new PageInfo();
    CountingPrintStream out;

    /**
     * Characters received since the last flush; textX and textY hold the position captured when
     * the first of them arrived.
     */
    StringBuffer pendingText = new StringBuffer();
    float textX = 0;
    float textY = 0;

    /**
     * Text runs of the page being built; lines holds the finished lists, each of which becomes one
     * PDF page.
     */
    ElementList currentLine = new ElementList();
    ArrayList lines = new ArrayList();

    public PclPdfConverter(String path, boolean duplex) {
        super(path, duplex);
        // The first two ids are reserved: start is the catalog and length is the page-tree object,
        // which writeTrailer writes last and every page names as its parent.
        pageTree.setStart(objectIds.increment());
        pageTree.setLength(objectIds.increment());

        // Each list keeps the page size in effect when it was opened; writePdf uses it for the
        // MediaBox and text placement.
        currentLine.setOwner(state.currentPageSize());
    }

    public void writePdf(String path) throws IOException {
        out = new CountingPrintStream(path);
        out.println("%PDF-1.5");

        HashMap fontToId = new HashMap();

        for (int j = 0; j < lines.size(); j++) {
            StringSet pageFonts = new StringSet();
            // Content and length ids are taken before writing the page; the page id is taken
            // afterwards, so it is always higher.
            int contentId = objectIds.increment();
            int lengthId = objectIds.increment();

            // The stream length is measured from the offset just after the stream header
            writeStreamHeader(contentId, lengthId);
            // The offset is read after the "stream" line, so the measured length covers only the
            // text-run bytes before "endstream".
            long streamStartOffset = out.getCount();

            ElementList items = (ElementList) lines.get(j);
            Iterator pts = items.getItems().iterator();

            while (pts.hasNext()) {
                // addText is the only place here that adds items, so every item is a
                // CharacterEntry.
                CharacterEntry characters = (CharacterEntry) pts.next();

                // Get or create resource reference for the TextFont
                String fontId = (String) fontToId.get(characters.font);
                // Font ids are shared across all pages, so a font used on several pages gets one
                // object, written once in writeTrailer.
                if (fontId == null) {
                    // This font has no object id yet
                    fontId = String.valueOf(objectIds.increment());
                    fontToId.put(characters.font, fontId);
                }
                pageFonts.add(fontId);

                writeTextRun(items.owner, characters, fontId);
            }

            long textEndOffset = out.getCount();
            long textLength = textEndOffset - streamStartOffset;
            out.println("endstream");

            out.println("endobj");

            // Write the stream length object
            xrefOffsets.put(Integer.valueOf(lengthId), out.getCount());
            out.println(lengthId + " 0 obj");
            out.println(textLength);
            out.println("endobj");

            int pageId = objectIds.increment();

            pageTree.addValue(new Integer(pageId));

            // Page object
            xrefOffsets.put(Integer.valueOf(pageId), out.getCount());
            out.println(pageId + " 0 obj");
            out.println("<</Type /Page");
            PaperSize ps = items.owner;
            out.println("/MediaBox [ 0 0 " + ps.widthPoints + " " + ps.heightPoints + " ]");
            out.println("/Parent " + pageTree.getLength() + " 0 R");
            // Each font is named /F plus its object id, the same name Tf uses in writeTextRun.
            out.print("/Resources <</ProcSet [/PDF/Text/ImageB]/Font <<");

            Iterator i = pageFonts.iterator();
            while (i.hasNext()) {
                String fontId = (String) i.next();
                out.println("/F" + fontId + " " + fontId + " 0 R");
            }

            out.println(">> >>");

            out.println("/Contents " + contentId + " 0 R");
            out.println(">>");
            out.println("endobj");

        }

        // The trailer comes last because the page tree needs every page id collected in the loop.
        writeTrailer(fontToId);

        out.flush();
        out.close();
    }

    /**
     * Each run is its own BT/ET block with an absolute text matrix, so runs do not depend on one
     * another's position.
     */
    private void writeTextRun(PaperSize ps, CharacterEntry ce, String fontId) throws IOException {
        // The text matrix holds the rotation followed by the run's position on the page
        out.println("BT");
        out.println(ce.x + (ps.marginXPoints + ce.dx / 100f) + " " + (ps.heightPoints - ce.dy / 100f) + " Tm");
        out.println("/F" + fontId + " " + ce.font.getFontSize() + " Tf");
        out.print("(");
        out.write(escapePdfText(ce.text));
        out.println(") Tj");
        out.println("ET");
    }

    /**
     * Backslash-escapes the PDF string delimiters, % and backslash, then keeps only the low 8 bits
     * of each char; "a(b" becomes the bytes a \ ( b.
     */
    private byte[] escapePdfText(String text) {
        StringBuffer newText = new StringBuffer();
        for (int t = 0; t < text.length(); t++) {
            char c = text.charAt(t);
            if (c == '(' || c == ')' || c == '%' || c == '\\') {
                newText.append('\\');
            }
            newText.append(c);
        }

        byte[] converted = new byte[newText.length()];
        for (int i = 0; i < newText.length(); i++) {
            converted[i] = (byte) newText.charAt(i);
        }

        return converted;
    }


    // --------------------------------------------------
    // Start of PclProcessor methods
    // --------------------------------------------------

    @Override
    protected void handleEscape(PushbackInputStream in) {
        // Every override flushes pending text first, so the buffered run is recorded with the font
        // and position in effect when its characters arrived, before the base class changes them.
        flushText();
        super.handleEscape(in);
    }

    @Override
    protected void reset() {
        flushText();
        super.reset();
    }

    @Override
    protected void shiftOut() {
        flushText();
        super.shiftOut();
    }

    @Override
    protected void shiftIn() {
        flushText();
        super.shiftIn();
    }


    @Override
    protected void handleTab() {
        flushText();
        // Advances by eight space widths of the current font rather than to a tab stop.
        state.cursor.x += 8 * state.currentFont().getStringWidth(" ");
    }

    @Override
    protected void handleSpace() {
        flushText();
        state.cursor.x += state.currentFont().getStringWidth(" ");
    }

    @Override
    protected void handleNull() {
        flushText();
    }

    @Override
    protected void handleBinary(long length, PushbackInputStream in) {
        try {
            // The position is taken before reading, because addText advances the cursor by the
            // width of the text.
            float savedX = currentX();
            float savedY = currentY();

            int b;
            StringBuffer textBuffer = new StringBuffer();
            int bytesRead = 0;
            // Reading stops at length bytes or end of stream; each byte becomes one char.
            while (bytesRead < length && (b = in.read()) != -1) {
                textBuffer.append((char) b);
                bytesRead++;
            }
            String text = textBuffer.toString();

            if (text.length() > 0)
                addText(savedX, savedY, text);
        }
        catch (Throwable t) {
            // Rethrows an IOException from read unchanged, without declaring it.
            throw sneakyThrow(t);
        }
    }

    private final float currentX() {
        // Maps the cursor with 360 minus the rotation, undoing the current print direction, then
        // adds the left margin to give the page position stored with a run.
        return state.mapX(360 - state.getRotation(), state.cursor.x, state.cursor.y) + state.marginLeft;
    }

    private final float currentY() {
        return state.mapY(360 - state.getRotation(), state.cursor.x, state.cursor.y) + state.marginTop;
    }

    @Override
    protected void handleEquals() {
        flushText();
        // Half the 7200 / linesPerInch step of a line feed: at 6 lines per inch, 600 against 1200.
        state.cursor.y += 3600f / state.linesPerInch;
        startNewPageIfFull();
    }

    private void startNewPageIfFull() {
        // The page is full once the cursor passes the top margin plus the printable height.
        if (state.cursor.y > state.layout.getTopMargin() + state.layout.getPrintableHeight())
           flushPending();
    }

    @Override
    protected void handleChar(char c) {
        // Only the first character of a run fixes its position; later ones just extend the text.
        if (pendingText.length() == 0) {
            textX = currentX();
            textY = currentY();
        }

        pendingText.append(c);
    }

    @Override
    protected void handleControl(char c, PushbackInputStream in) {
        // The mapping turns one control character into a sequence of actions, e.g. a mapping of
        // "\r\n" does a carriage return then a line feed; other characters in it are ignored.
        String ends = state.lineEndings.get(String.valueOf(c)).toString();
        for (int k = 0; k < ends.length(); k++) {
            switch (ends.charAt(k)) {
                case '\f':
                    flushText();

                    flushPending();
                    break;
                case '\r':
                    flushText();

                    // Carriage return goes back to the layout's left limit.
                    state.cursor.x = state.layout.getMinX();
                    break;
                case '\n':
                    flushText();

                    float unit = 7200f;
                    state.cursor.y += unit / state.linesPerInch;
                    startNewPageIfFull();
                    break;
            }
        }
    }

    private void writeTrailer(HashMap fontToId) {
        // Write catalog obj
        int catalogId = pageTree.getStart();
        xrefOffsets.put(Integer.valueOf(catalogId), out.getCount());
        out.println(catalogId + " 0 obj");
        out.println("<</Type /Catalog");
        out.println("/Pages " + pageTree.getLength() + " 0 R");
        out.println(">>");
        out.println("endobj");

        // Write pages obj
        xrefOffsets.put(Integer.valueOf(pageTree.getLength()), out.getCount());
        out.println(pageTree.getLength() + " 0 obj");
        out.println("<</Type /Pages");
        out.print("/Count " + pageTree.getValueCount() + " /Kids [");
        for (int i = 0; i < pageTree.getValueCount(); i++) {
            out.println(pageTree.getValue(i) + " 0 R");
        }
        out.println("]>>");
        out.println("endobj");

        // Write font objects
        Iterator i = fontToId.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            ((TextFont) e.getKey()).writeFont(this, (String) e.getValue());
        }

        // Write xrefs
        long xrefStart = out.getCount();
        out.println("xref");
        // Entry 0 is the required free head, so the table holds one more entry than objects: 3
        // objects give "0 4".
        int xrefCount = xrefOffsets.size2();
        out.println("0 " + (xrefCount + 1));
        out.println("0000000000 65535 f");
        // Offsets are zero-padded to ten digits, the fixed width xref entries need.
        DecimalFormat fmt = new DecimalFormat("0000000000");
        Iterator offsets = xrefOffsets.iterateValues();
        while (offsets.hasNext()) {
            Long offset = (Long) offsets.next();
            out.println(fmt.format(offset.longValue()) + " 00000 n");
        }

        // Write terminating trailer
        out.println("trailer");
        out.println("<</Size " + (xrefCount + 1));
        out.println("/Root " + pageTree.getStart() + " 0 R");
        out.println(">>");
        out.println("startxref");
        out.println(xrefStart);
        out.println("%%EOF");
    }

    private void flushText() {
        if (pendingText.length() > 0) {
            String text = pendingText.toString();
            // Add the pending text run to the current page
            addText(textX, textY, text);

            pendingText.setLength(0);
        }
    }

    private void addText(float x, float y, String text) {
        TextFont font = state.currentFont();
        // The cursor advances when a run is recorded, not per character, so for buffered text it
        // moves at flush time.
        state.cursor.x += font.getStringWidth(text);

        // Rotation in degrees divided by 90 indexes the delta tables; 270 selects index 3.
        int rotation = state.getRotation() / 90;

        // Create the rotation matrix based on the rotation in effect at the time this text
        // was added.
        String deltaMatrix = PclPrinterState.DELTA_X[rotation] + " " + PclPrinterState.DELTA_Y[rotation] + " " +
                (-1 * PclPrinterState.DELTA_Y[rotation]) + " " + PclPrinterState.DELTA_X[rotation] + " ";

        currentLine.addItem(new CharacterEntry(x, y, text, font, deltaMatrix));
    }

    @Override
    void flushPending() {
        // The last run must be in currentLine before the base class flushes the page.
        flushText();

        super.flushPending();
    }

    @Override
    protected boolean shouldRunMacro() {
        // A macro runs only when the current page already holds text.
        return currentLine.itemCount() > 0;
    }

    @Override
    protected void endCommand() {
        // Empty lists are dropped, so a command that placed no text adds no PDF page.
        if (currentLine.itemCount() > 0) {
            lines.add(currentLine);
            currentLine = new ElementList();
        }

        // The next list takes the page size in effect now.
        currentLine.setOwner(state.currentPageSize());
        state.updateOrigin();
    }

    private void writeStreamHeader(int contentId, int lengthId) {
        // The offset is recorded before the header line, pointing at the "obj" line.
        xrefOffsets.put(Integer.valueOf(contentId), out.getCount());
        out.println(contentId + " 0 obj");
        out.println("<</Length " + lengthId + " 0 R >>");
        out.println("stream");
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic type erasure makes this cast unchecked, so the original checked exception is
        // thrown as is.
        throw (T) thrown;
    }
}
