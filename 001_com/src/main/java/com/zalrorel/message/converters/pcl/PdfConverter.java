/*
 * Parses PCL into text runs grouped by page, then writes them as a PDF. While parsing, chars
 * collect in pendingText at the position of the first one. Any event that moves the cursor or
 * changes state flushes them into a TextRun on currentLine, and currentLine is stored in lines
 * when a page ends. writePdf must run after parse: it writes a content stream, a length object and
 * a page object for each stored page, then the catalog, page tree, fonts, xref table and trailer.
 * Object ids come from idSource, and each object's byte offset goes into xref as it is written.
 */
package com.zalrorel.message.converters.pcl;

import com.zalrorel.message.converters.pcl.pdf.ByteCountingPrintStream;
import com.zalrorel.message.converters.pcl.pdf.Counter;
import com.zalrorel.message.converters.pcl.pdf.OffsetMap;
import com.zalrorel.message.converters.pcl.pdf.PageInfo;
import com.zalrorel.message.converters.pcl.pdf.UniqueStringSet;

import java.io.PushbackInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Converts the PCL Stream to PDF
 */
public class PdfConverter extends PclParser2 {

    // the platform line separator
    String lineSeparator = System.getProperty("line.separator");
    // The counter for object ids
    Counter idSource = new Counter();

    /**
     * Maps each object id to that object's byte offset in the output; the offsets are read back
     * when the xref table is written.
     */
    OffsetMap xref = new OffsetMap();
    // catalog and page tree ids plus the list of page ids
    PageInfo pageTree = new PageInfo();
    /**
     * Created by writePdf; it counts the bytes written, so offsets and stream lengths can be read
     * from it.
     */
    ByteCountingPrintStream out;

    // the StringBuffer of pending text..
    StringBuffer pendingText = new StringBuffer();
    // the position where the pending text starts
    float textX = 0;
    /**
     * Start position of pendingText, captured when its first char arrives.
     */
    float textY = 0;

    // the running list of text runs of the current page
    TextLine currentLine = new TextLine();

    // the completed pages, one TextLine per page
    ArrayList<TextLine> lines = new ArrayList<TextLine>();

    public PdfConverter(String pclFile, boolean is17generator) throws Exception {
        super(pclFile, is17generator);
        // The first two ids are reserved for the catalog (start) and the page tree (length), so
        // both are known before any page refers to them.
        pageTree.setStart(idSource.next());
        pageTree.setLength(idSource.next());

        currentLine.setPageBox(state.getPaperSize());
    }

    /**
     * This is the routine to run the PCL stream, write out to a PDF File
     * 
     * @param outFile -
     *            the file we are writing to
     * @throws Exception
     */
    public void writePdf(String outFile) throws Exception {
        out = new ByteCountingPrintStream(outFile);
        out.println("%PDF-1.5");

        // Maps each font to its PDF object id; lookups use the font's equals and hashCode, so the
        // same font on several pages shares one object, which writeTrailer writes once.
        HashMap<TextMeasurer, String> fonts = new HashMap<TextMeasurer, String>();

        UniqueStringSet fontNames = null;

        for (int i = 0; i < lines.size(); i++) {
            // Made fresh for each page, so the page's resources list only the fonts its runs use,
            // each once.
            fontNames = new UniqueStringSet();

            int contentsId = idSource.next();
            int lengthId = idSource.next();

            writeStreamHeader(contentsId, lengthId);

            // Taken right after the stream keyword line, so the difference with endpos is the byte
            // length of the content alone.
            long startpos = out.getCount();

            TextLine line = (TextLine) lines.get(i);

            for (Iterator lineIter = line.getRuns().iterator(); lineIter
                    .hasNext();) {
                TextRun run = (TextRun) lineIter.next();
                TextMeasurer font = run.font;
                String fontName = (String) fonts.get(font);
                if (fontName == null) {
                    // Font ids are allocated on first use, interleaved with the page ids.
                    fontName = String.valueOf(idSource.next());
                    fonts.put(font, fontName);
                }

                fontNames.add(fontName);

                writeTextRun(line.pageBox, run, fontName);
            }

            long endpos = out.getCount();

            long streamLength = endpos - startpos;

            out.println("endstream");
            out.println("endobj");

            // The length is written as its own object after the stream, since it is not known when
            // the header is printed.
            xref.put(new Integer(lengthId), out.getCount());

            out.println(lengthId + " 0 obj");
            out.println(streamLength);
            out.println("endobj");

            int pageId = idSource.next();

            pageTree.addValue(new Integer(pageId));

            xref.put(new Integer(pageId), out.getCount());

            out.println(pageId + " 0 obj");
            out.println("<</Type /Page");
            PageSize box = line.pageBox;
            out.println("/MediaBox [ 0 0 " + box.widthPoints + " "
                    + box.heightPoints + " ]");
            // Every page points to the page tree object reserved in the constructor.
            out.println("/Parent " + pageTree.getLength() + " 0 R");
            out
                    .print("/Resources <</ProcSet [/PDF/Text/ImageB]/Font <<");

            for (Iterator fit = fontNames.iterator(); fit.hasNext();) {
                String fontId = (String) fit.next();
                out.println("/F" + fontId + " " + fontId + " 0 R");
            }

            out.println(">> >>");
            out.println("/Contents " + contentsId + " 0 R");
            out.println(">>");
            out.println("endobj");
        }

        writeTrailer(fonts);
        out.flush();
        out.close();
    }

    private void writeTextRun(PageSize box, TextRun run, String fontName)
            throws Exception {
        out.println("BT");
        // Run positions are in hundredths of points measured from the top, so they are divided by
        // 100 and y is flipped; e.g. run.y 7200 on a 792-point page gives 792 - 72 = 720.
        out.println(run.matrix + (box.marginXPoints + run.x / 100f) + " "
                + (box.heightPoints - run.y / 100f) + " Tm");
        out.println("/F" + fontName + " " + run.font.getDefaultSize() + " Tf");
        out.print("(");
        out.write(escapeBytes(run.text));
        out.println(") Tj");
        out.println("ET");
    }

    /**
     * Puts a backslash before ( ) % and backslash, then keeps only the low byte of each char; e.g.
     * a(b becomes a\(b.
     */
    private byte[] escapeBytes(String text) {
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            if ((c == '(') || (c == ')') || (c == '%') || (c == '\\'))
                escaped.append('\\');

            escaped.append(c);
        }

        byte[] bytes = new byte[escaped.length()];
        for (int i = 0; i < escaped.length(); i++) {
            bytes[i] = (byte) escaped.charAt(i);
        }

        return bytes;
    }

    /**
     * Parse the escape sequence
     * 
     * @param pcl
     *            - Stream
     * @throws Exception
     */
    @Override
    protected void dispatchEscape(PushbackInputStream pcl) throws Exception {
        // Pending text is flushed first, so it is recorded with the font and position in force
        // before the escape sequence changes them.
        flushText();
        super.dispatchEscape(pcl);
    }

    /**
     * Complete the PCL page
     */
    @Override
    protected void finishPage() throws Exception {
        flushText();
        super.finishPage();
    }

    @Override
    protected void enableSymbolSet() throws Exception {
        flushText();
        super.enableSymbolSet();
    }

    @Override
    protected void disableSymbolSet() throws Exception {
        flushText();
        super.disableSymbolSet();
    }

    /**
     * Advance the cursor by the width of eight spaces
     */
    @Override
    protected void handleTab() throws Exception {
        flushText();
        float spacingValue = 8f;
        // A tab moves the cursor by eight space widths of the current font without writing
        // anything.
        state.cursor.horizontalPosition += spacingValue
                * state.currentFont().getCharWidth(" ");
    }

    /**
     * Handle the Space character
     */
    @Override
    protected void handleSpace() throws Exception {
        flushText();
        state.cursor.horizontalPosition += state.currentFont().getCharWidth(" ");
    }

    /**
     * Only flushes the pending text
     */
    @Override
    protected void handleNull() throws Exception {
        flushText();
    }

    /**
     * Add raw bytes as a text run
     * 
     * @param length
     *            - length of stream
     * @param pcl
     *            - The stream
     * @throws Exception
     */
    @Override
    protected void handleRaw(long length, PushbackInputStream pcl)
            throws Exception {
        // The position is taken before reading, as the run's start; at most length bytes are read,
        // fewer if the stream ends, and nothing is added when no byte arrives.
        float xPos = currentX();
        float yPos = currentY();

        int b = 0;
        StringBuffer raw = new StringBuffer();
        for (int i = 0; i < length; i++) {
            b = pcl.read();
            if (b == -1)
                break;
            raw.append((char) b);
        }

        String text = raw.toString();
        if (text.length() > 0) {
            addTextRun(xPos, yPos, text);
        }
    }

    private final float currentX() {
        // The cursor is rotated by 360 minus the current rotation, then shifted by the state's
        // offset.
        return state.rotateX(360 - state.getRotation(),
                state.cursor.horizontalPosition, state.cursor.verticalPosition)
                + state.xOffset;
    }

    private final float currentY() {
        return state.rotateY(360 - state.getRotation(),
                state.cursor.horizontalPosition, state.cursor.verticalPosition)
                + state.yOffset;
    }

    /**
     * Move the cursor down one line
     */
    @Override
    protected void handleNewLine() throws Exception {
        flushText();
        // ESC = moves down 3600/fontSpacing while a line feed moves 7200/fontSpacing, e.g. 600 and
        // 1200 for a spacing of 6.
        state.cursor.verticalPosition += 3600f / state.fontSpacing;
        breakPageIfNeeded();
    }

    private void breakPageIfNeeded() throws Exception {
        // Once the cursor passes the top margin plus the text length, the page is ended through
        // flushPending.
        if (state.cursor.verticalPosition > state.page.getTextLength() + state.page.getTopMargin()) {
            flushPending();
        }
    }

    /**
     * Collect a character into the pending text
     * 
     * @param ch -
     *            the character to be written
     */
    @Override
    protected void handleChar(char ch) {
        // Only the first char fixes the start position; the cursor itself advances later, by the
        // whole run's width, in addTextRun.
        if (pendingText.length() == 0) {
            textX = currentX();
            textY = currentY();
        }
        pendingText.append(ch);
    }

    /**
     * This handles the Control characters
     * 
     * @param ch
     *            - the Control char
     * @param in -
     *            The stream
     * @throws Exception
     */
    @Override
    protected void handleControl(char ch, PushbackInputStream in)
            throws Exception {
        // The control char is looked up in charMap, and each char of the mapped action is carried
        // out in turn, so an action of CR then LF does both; an entry must exist for 10, 12 and
        // 13.
        String action = state.charMap.get(String
                .valueOf(ch)).toString();
        for (int i = 0; i < action.length(); i++) {
            char c = action.charAt(i);
            switch (c) {
            case 10: {
                flushText();
                state.cursor.verticalPosition += 7200f / state.fontSpacing;
                breakPageIfNeeded();
                break;
            }
            case 13: {
                flushText();
                // back to the left margin
                state.cursor.horizontalPosition = state.page.getLeftMargin();
                break;
            }
            case 12: {
                flushText();
                // A form feed ends the page.
                flushPending();
                break;
            }
            default: {
            }
            }
        }
    }

    /**
     * Write the trailing stuff for the PDF
     * 
     * @param fonts -
     *            The hash map of fonts
     * @throws Exception
     */
    private void writeTrailer(HashMap<TextMeasurer, String> fonts)
            throws Exception {
        // The catalog and page tree use the ids reserved in the constructor.
        xref.put(new Integer(pageTree.getStart()), out.getCount());
        out.println(pageTree.getStart() + " 0 obj");
        out.println("<</Type /Catalog");
        out.println("/Pages " + pageTree.getLength() + " 0 R");
        out.println(">>");
        out.println("endobj");

        xref.put(new Integer(pageTree.getLength()), out.getCount());
        out.println(pageTree.getLength() + " 0 obj");
        out.println("<</Type /Pages");
        out.print("/Count " + pageTree.getValueCount() + " /Kids [");

        for (int i = 0; i < pageTree.getValueCount(); i++) {
            out.println(pageTree.getValue(i) + " 0 R");
        }

        out.println("]>>");

        out.println("endobj");

        for (Iterator iter = fonts.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();

            TextMeasurer font = (TextMeasurer) entry.getKey();
            String fontId = (String) entry.getValue();

            // Each font allocates its own further ids and xref entries while writing.
            font.writeTo(this, fontId);
        }

        // Offset of the xref keyword, printed after startxref.
        long crossReferenceTableOffset = out.getCount();

        out.println("xref");
        int size2 = xref.size2();
        // Entry n of the table is read as object n, so the values must come in ascending id order
        // starting from 1; the extra entry is the free object 0.
        out.println("0 " + (size2 + 1));
        out.println("0000000000 65535 f");

        DecimalFormat formatter = new DecimalFormat("0000000000");

        Iterator iter = xref.valueIterator();
        while (iter.hasNext()) {
            Object value = iter.next();
            out.println(formatter.format(((Long) value).longValue())
                    + " 00000 n");
        }

        out.println("trailer");
        out.println("<</Size " + (size2 + 1));
        out.println("/Root " + pageTree.getStart() + " 0 R");
        out.println(">>");
        out.println("startxref");
        out.println(crossReferenceTableOffset);
        out.println("%%EOF");
    }

    /**
     * Flush the text to the PDF
     * 
     * @throws Exception
     */
    private void flushText() throws Exception {
        if (pendingText.length() > 0) {
            addTextRun(textX, textY, pendingText.toString());
            pendingText.setLength(0);
        }
    }

    /**
     * Add the text to the run
     * 
     * @param x
     *            - X position
     * @param y
     *            - Y Position
     * @param text
     *            - the text
     * @throws Exception
     */
    private void addTextRun(float x, float y, String text) throws Exception {
        TextMeasurer font = state.currentFont();

        // The cursor moves by the run's measured width, so the next text starts after it.
        state.cursor.horizontalPosition += font.getCharWidth(text);

        // rotation/90 picks the entry of DELTA_X and DELTA_Y (e.g. 90 gives index 1), and the four
        // numbers dx dy -dy dx become the first part of the Tm matrix.
        int index = state.getRotation() / 90;
        String matrix = PclState.DELTA_X[index] + " "
                + PclState.DELTA_Y[index] + " " + -1
                * PclState.DELTA_Y[index] + " " + PclState.DELTA_X[index] + " ";
        currentLine.addRun(new TextRun(x, y, text, font, matrix));
    }

    /**
     * Flush the pending text before flushing the page
     */
    @Override
    void flushPending() throws Exception {
        // Text is flushed first, so hasPendingOutput sees it as a run.
        flushText();
        super.flushPending();
    }

    /**
     * Check if there is output pending
     * 
     * @return true if the current page holds text runs
     */
    @Override
    protected boolean hasPendingOutput() {
        return currentLine.runCount() > 0;
    }

    /**
     * Complete the running of the page
     */
    @Override
    protected void finishLine() {
        // A page with no runs is not stored, so blank pages produce no PDF page; the paper size is
        // reapplied either way.
        if (currentLine.runCount() > 0) {
            lines.add(currentLine);
            currentLine = new TextLine();
        }
        currentLine.setPageBox(state.getPaperSize());
        state.updateCursor();
    }

    private void writeStreamHeader(int id, int lengthObj) {
        xref.put(new Integer(id), out.getCount());
        out.println(id + " 0 obj");
        // Length is an indirect reference to lengthObj, which is filled in after the body.
        out.println("<</Length " + lengthObj + " 0 R >>");
        out.println("stream");
    }
}
