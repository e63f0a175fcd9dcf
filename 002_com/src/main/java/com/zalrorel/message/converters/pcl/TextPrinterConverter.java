package com.zalrorel.message.converters.pcl;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a PRINTER stream
 */
public class TextPrinterConverter extends PclProcessor {

    private final OutputStreamWriter writer;
    private int linesOnPage;
    private final StringBuffer lineBuffer = new StringBuffer();
    private int column;
    private final String lineSeparator = System.getProperty("line.separator");

    private static Logger log = LoggerFactory.getLogger(TextPrinterConverter.class);

    public TextPrinterConverter(String inputFile, boolean debugFlag, OutputStreamWriter writer) {
        super(inputFile, debugFlag);
        this.writer = writer;
    }

    /**
     * True only while a line is still buffered or lines were written since the last form feed.
     * This keeps an empty page from getting a second break.
     */
    @Override
    protected boolean shouldRunMacro() {
        //Don't add extra page breaks if already processed.
        return lineBuffer.length() > 0 || linesOnPage > 0;
    }

    @Override
    protected void endCommand() {
        // The buffered line is flushed before the form feed so its text lands on the page being
        // closed. The form feed goes out only when the page has content.
        try {
            boolean isDirty = false;
            if (lineBuffer.length() > 0) {
                flushBuffer(writer);
                isDirty = true;
            } else if (linesOnPage > 0) {
                isDirty = true;
            }

            if (isDirty) {
                // write(int) emits a single char, so 12 is the form feed character.
                writer.write(12);
                this.linesOnPage = 0;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }

    }

    /**
     * Writes the pending line without a line separator and moves the cursor back to column 0.
     * Callers add the separator or form feed themselves.
     */
    private void flushBuffer(OutputStreamWriter writer) throws IOException {
        writer.write(this.lineBuffer.toString());
        this.lineBuffer.setLength(0);
        this.column = 0;
    }

    @Override
    protected void handleControl(char c, PushbackInputStream pis) throws IOException {
        switch (c) {
            case '\n': //line feed
                newLine();
                break;
            case '\f': //Form feed
                flushBuffer(this.writer);
                writer.write(12);
                this.linesOnPage = 0;
                break;
            case '\r':
                // Going back to column 0 without flushing lets the following characters overstrike
                // the buffered line.
                this.column = 0;
                // Explicit code to skip \r\n as an end of line and just print one end of line char
                int c2 = pis.read();
                // For "\r\n" nothing is written here, so the '\n' ends the line exactly once. A
                // lone '\r' ends the line itself and does not add to linesOnPage.
                if (c2 != '\n') {
                    flushBuffer(writer);
                    writer.write(this.lineSeparator);
                }
                // The peeked byte is pushed back, unless the stream has ended, so the main loop still reads it.
                if (c2 != -1) {
                    pis.unread(c2);
                }
        }
    }

    private void newLine() {
        try {
            flushBuffer(this.writer);
            this.writer.write(this.lineSeparator);
            this.linesOnPage += 1;
            // The page break follows the line that passes the limit. With lineNumber 60, the 61st
            // line is followed by a form feed and the count restarts at 0.
            if (this.linesOnPage > state.layout.lineNumber) {
                log.trace("Forces page break;");
                writer.write(12);
                this.linesOnPage = 0;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }


    @Override
    protected void handleTab() {
        String pad8spaces = "        ";
        // A tab moves the cursor 8 columns, not to a fixed tab stop. At or past the end of the
        // line it appends 8 spaces.
        if (this.column >= this.lineBuffer.length()) {
            this.lineBuffer.append(pad8spaces);
            this.column += 8;
        } else {
            this.column += 8;
            // Inside the line only the cursor moves, plus padding when fewer than 8 chars remain.
            // Length 15 and column 4 give column 12 and l 3, so 5 spaces are appended and the
            // length becomes 20.
            int l = this.lineBuffer.length() - this.column;
            if (l < 8) {
                this.lineBuffer.append(pad8spaces.substring(l));
            }
        }
    }

    @Override
    protected void handleSpace() {
        // append to buffer or change existing char
        if (this.column >= this.lineBuffer.length()) {
            this.lineBuffer.append(' ');
        }
        this.column += 1;
    }

    @Override
    protected void handleChar(char c) {
        char c2;

        // NUL, codes 7 to 15 and ESC pass through unmapped. Every other char indexes the current
        // font table, so that table must cover every code that reaches this point.
        if ((c == 0) || ((c >= 7) && (c <= 15)) || (c == 27)) {
            c2 = c;
            log.trace("Control code: {}", Integer.valueOf(c));
        } else {
            char[] fs = state.symbolSets[state.activeSlot];
            c2 = fs[c];
        }

        // append to buffer or change existing char
        if (this.column >= this.lineBuffer.length()) {
            this.lineBuffer.append(c2);
        } else {
            this.lineBuffer.setCharAt(this.column, c2);
        }
        this.column += 1;

    }


    @Override
    protected void handleNull() {
        // Ignore null chars
    }

    @Override
    protected void handleBinary(long amount, PushbackInputStream pis) {
        try {
            char c;
            for (int i = 0; i < amount; i++) {
                int b = pis.read();
                if (b != -1) {
                    char[] fs = state.symbolSets[state.activeSlot];
                    c = fs[b];
                    if (c == '\uffff') // Non-printable Char
                        writer.write(" ");
                    else {
                        writer.write(c);
                    }
                } else break;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    protected void handleEquals() {
        // Regardless of starting column, this moves cursor to next line with column set to zero.
        newLine();
    }

    /**
     * Rethrows any Throwable, checked ones included, unchanged and without wrapping. It never
     * returns; the return type only lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
