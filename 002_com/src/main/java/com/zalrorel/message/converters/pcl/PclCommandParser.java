/*
 * Interprets one parameterized PCL escape sequence once the stream has reached its group
 * character. parse reads that character and hands the stream to the handler for its group. Every
 * handler runs the same loop: it asks PclReader.readParameter for the next value and command
 * letter, acts on the letters it recognizes, clears the buffer, and stops once a token reports
 * termination, so the stream ends past the whole sequence. Recognized commands update the shared
 * printer state, its page layout and cursor, or its macro handler. Unsupported ones are logged,
 * and the rest are consumed without effect.
 */
package com.zalrorel.message.converters.pcl;

import java.io.IOException;
import java.io.PushbackInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PclCommandParser {
    /**
     * Processor whose state, macros, runningMacro flag and flushPending the handlers act on; the
     * constructor sets it once.
     */
    PclProcessor printer;
    /**
     * When true, an orientation change skips flushPending; paper-size changes flush either way.
     */
    private final boolean pageEndsJob;
    private static Logger LOG = LoggerFactory.getLogger(PclCommandParser.class);

    public PclCommandParser(PclProcessor p, boolean pageEndsJob) {
        this.printer = p;
        this.pageEndsJob = pageEndsJob;
    }

    /**
     * The stream must be positioned on the group character. A -1 from read() casts to a char that
     * matches no case, so end of input does nothing. A group character without a case is read and
     * dropped, and its parameters are left unread in the stream.
     */
    public void parse(PushbackInputStream r) throws IOException {
        char t = (char) r.read();
        switch (t) {
        case 'a':
            parseOrientationCommand(r);
            break;
        case 'b':
            skipLineSpacingCommand(r);
            break;
        case 'c':
            skipLinePrinterCommand(r);
            break;
        case 'd':
            skipUnderlineCommand(r);
            break;
        case 'f':
            parsePositionCommand(r);
            break;
        case 'k':
            parseSpacingCommand(r);
            break;
        case 'l':
            parsePageFormat(r);
            break;
        case 'n':
            parsePaperTypeCommand(r);
            break;
        case 'p':
            parseTransparentPrint(r);
            break;
        case 'r':
            skipRasterCommand(r);
            break;
        case 's':
            parseLineWrapCommand(r);
            break;
        case 't':
            parseTextParsingMethod(r);
            break;
        case 'u':
            parseUnitOfMeasure(r);
        }
    }

    /**
     * Only D/d is acted on: its digits go to setResolution, which snaps them to a supported value,
     * so a value of 500 becomes 480.
     */
    private void parseUnitOfMeasure(PushbackInputStream r) {
        StringBuffer paramValue = new StringBuffer();
        CommandToken token = null;
        do {
            token = PclReader.readParameter(paramValue, r);
            switch (token.command) {
            case 'D':
            case 'd':
                this.printer.state.setResolution(paramValue.toString());
                break;
            }
            // Clearing after each token keeps each command's digits separate; without it, the next
            // command in a combined sequence would see the previous command's digits concatenated
            // with its own.
            paramValue.setLength(0);
        } while (!token.terminated);
    }

    /**
     * Consumes the whole sequence; P is recognized only to log that it is unsupported, and its
     * value is discarded.
     */
    private void parseTextParsingMethod(PushbackInputStream r) {
        StringBuffer paramValue = new StringBuffer();
        CommandToken token = null;
        do {
            token = PclReader.readParameter(paramValue, r);
            switch (token.command) {
            case 'P':
            case 'p':
                LOG.warn("Text parsing method command(Esc&t#P) not supported");
                break;
            }

            paramValue.setLength(0);
        } while (!token.terminated);
    }

    /**
     * Consumes the whole sequence; C is only logged together with its value.
     */
    private void parseLineWrapCommand(PushbackInputStream r) {
        StringBuffer paramValue = new StringBuffer();
        CommandToken token = null;
        do {
            token = PclReader.readParameter(paramValue, r);
            switch (token.command) {
            case 'C':
            case 'c':
                LOG.warn("End of line wrap command(Esc&s" + paramValue.toString() + "C) not supported");
                break;
            }

            paramValue.setLength(0);
        } while (!token.terminated);
    }

    /**
     * Reads and discards every parameter of the group, so the next byte read belongs to whatever
     * follows the sequence; the empty switch acts on nothing.
     */
    private void skipRasterCommand(PushbackInputStream r) {
        StringBuffer paramValue = new StringBuffer();
        CommandToken token = null;
        do {
            token = PclReader.readParameter(paramValue, r);
            switch (token.command) {
            }

            paramValue.setLength(0);
        } while (!token.terminated);
    }

    /**
     * X/x carries a count that is passed, together with the same stream, to handleBinary; the loop
     * then resumes reading parameters from wherever handleBinary leaves the stream.
     */
    private void parseTransparentPrint(PushbackInputStream r) {
        StringBuffer paramValue = new StringBuffer();
        CommandToken token = null;
        do {
            token = PclReader.readParameter(paramValue, r);
            switch (token.command) {
            case 'X':
            case 'x':
                String s = paramValue.toString();
                long x = 0L;
                // An empty or unparsable count leaves x at 0, and only a positive count reaches
                // handleBinary, so 0X or a negative value does nothing.
                if (s.length() != 0) {
                    try {
                        x = Long.parseLong(s);
                    } catch (Exception ex) {
                        LOG.error("Failed decoding how many characters for print transparent");
                    }
                }
                if (x > 0L) {
                    this.printer.handleBinary(x, r);
                }
                break;
            }
            paramValue.setLength(0);
        } while (!token.terminated);
    }

    /**
     * Consumes the whole sequence; W is only logged as unsupported.
     */
    private void parsePaperTypeCommand(PushbackInputStream r) {
        StringBuffer paramValue = new StringBuffer();
        CommandToken token = null;
        do {
            token = PclReader.readParameter(paramValue, r);
            switch (token.command) {
            case 'W':
            case 'w':
                LOG.warn("Paper type command(Esc&n#W) not supported");
                break;
            }

            paramValue.setLength(0);
        } while (!token.terminated);
    }

    /**
     * Dispatch for the l group; most letters hand the raw digits to PclPrinterState setters, which
     * parse and range-check them themselves.
     */
    private void parsePageFormat(PushbackInputStream r) {
        StringBuffer paramValue = new StringBuffer();
        CommandToken token = null;
        do {
            token = PclReader.readParameter(paramValue, r);
            switch (token.command) {
            // The size is stored first, then pending output is flushed and the default macro
            // cleared; unlike orientation, this happens even when pageEndsJob is set and while a
            // macro runs.
            case 'A':
            case 'a':
                this.printer.state.setPaperSize(paramValue.toString());
                this.printer.flushPending();
                this.printer.macros.clearDefault();
                break;
            case 'C':
            case 'c':
                this.printer.state.setPitch(paramValue.toString());
                break;
            case 'D':
            case 'd':
                this.printer.state.setLinesPerInch(paramValue.toString());
                break;
            case 'E':
            case 'e':
                this.printer.state.layout.setTopMargin(paramValue.toString());
                break;
            case 'F':
            case 'f':
                this.printer.state.layout.setYOffset(paramValue.toString());
                break;
            case 'L':
            case 'l':
                LOG.warn("Perforation skip command(Esc&l#L) not supported");
                break;
            case 'O':
            case 'o':
                // Orientation commands met while a macro runs are ignored entirely. Otherwise
                // setOrientation also resets pitch, line spacing, point size and rotation, and
                // flushPending is skipped when pageEndsJob is set.
                if (!this.printer.runningMacro) {
                    this.printer.state.setOrientation(paramValue.toString());
                    if (!this.pageEndsJob) {
                        this.printer.flushPending();
                    }
                    this.printer.macros.clearDefault();
                }
                break;
            case 'P':
            case 'p':
                LOG.warn("Page length command(Esc&l#P) not supported");
                break;
            case 'S':
            case 's':
                LOG.warn("Duplex mode command(Esc&l#S) not supported");
                break;
            case 'T':
            case 't':
                LOG.warn("Stacking position command(Esc&l#T) not supported");
                break;
            // U and Z set the state's own margins, stored as ten times the value, unlike E, which
            // goes to layout.setTopMargin.
            case 'U':
            case 'u':
                this.printer.state.setLeftMargin(paramValue.toString());
                break;
            case 'Z':
            case 'z':
                this.printer.state.setTopMargin(paramValue.toString());
            }

            paramValue.setLength(0);
        } while (!token.terminated);
    }

    private void parseSpacingCommand(PushbackInputStream r) {
        StringBuffer paramValue = new StringBuffer();
        CommandToken token = null;
        do {
            token = PclReader.readParameter(paramValue, r);
            switch (token.command) {
            case 'G':
            case 'g':
                // G selects how CR, LF and FF are translated; mode values are handled by
                // setLineEndingMode.
                this.printer.state.setLineEndingMode(paramValue.toString());
                break;
            case 'H':
            case 'h':
                LOG.warn("Set hmi escape code encountered");
                // H is logged as a warning, yet its value is still stored as the point size.
                this.printer.state.setPointSize(paramValue.toString());
                break;
            case 'S':
            case 's':
                // S picks the active slot's pitch from a small selector; see applyFontSizeSetting.
                applyFontSizeSetting(paramValue.toString());
                break;
            case 'W':
            case 'w':
                LOG.warn("Text print mode command(Esc&k#W) not supported");
            }

            paramValue.setLength(0);
        } while (!token.terminated);
    }

    /**
     * Declares IOException because X/Y commands pass the stream to handleMacroCommand, which can
     * throw it; readParameter is called here without declaring it elsewhere.
     */
    private void parsePositionCommand(PushbackInputStream r) throws IOException {
        StringBuffer paramValue = new StringBuffer();
        CommandToken token = null;
        do {
            token = PclReader.readParameter(paramValue, r);
            switch (token.command) {
            case 'S':
            case 's':
                // S with 0 or no value saves the cursor, and 1 restores it.
                this.printer.state.saveOrRestoreCursor(paramValue.toString());
                break;
            case 'X':
            case 'Y':
            case 'x':
            case 'y':
                this.printer.macros.handleMacroCommand(token.command, paramValue.toString(), r);
            }

            paramValue.setLength(0);
        } while (!token.terminated);
    }

    private void skipUnderlineCommand(PushbackInputStream r) {
        StringBuffer paramValue = new StringBuffer();
        CommandToken token = null;
        do {
            token = PclReader.readParameter(paramValue, r);
            switch (token.command) {
            }

            paramValue.setLength(0);
        } while (!token.terminated);
    }

    private void skipLinePrinterCommand(PushbackInputStream r) {
        StringBuffer paramValue = new StringBuffer();
        CommandToken token = null;
        do {
            token = PclReader.readParameter(paramValue, r);
            switch (token.command) {
            }

            paramValue.setLength(0);
        } while (!token.terminated);
    }

    private void skipLineSpacingCommand(PushbackInputStream r) {
        StringBuffer paramValue = new StringBuffer();
        CommandToken token = null;
        do {
            token = PclReader.readParameter(paramValue, r);
            switch (token.command) {
            }

            paramValue.setLength(0);
        } while (!token.terminated);
    }

    /**
     * In the a group, C/R set the cursor column and row, H/V call the decimeter-named cursor
     * setters, L/M set the layout's minimum and maximum x, and G flushes pending output.
     */
    private void parseOrientationCommand(PushbackInputStream r) {
        StringBuffer paramValue = new StringBuffer();
        CommandToken token = null;
        do {
            token = PclReader.readParameter(paramValue, r);
            switch (token.command) {
            case 'C':
            case 'c':
                this.printer.state.cursor.setX(paramValue.toString());
                break;
            case 'G':
            case 'g':
                this.printer.flushPending();
                break;
            case 'H':
            case 'h':
                this.printer.state.cursor.setXDecimeters(paramValue.toString());
                break;
            case 'L':
            case 'l':
                this.printer.state.layout.setMinX(paramValue.toString());
                break;
            case 'M':
            case 'm':
                this.printer.state.layout.setMaxX(paramValue.toString());
                break;
            // P logs that print direction is unsupported but still applies the value through
            // setRotation, which accepts only 0, 90, 180 or 270.
            case 'P':
            case 'p':
                LOG.warn("Print direction command(&a#P) not supported");
                this.printer.state.setRotation(paramValue.toString());
                break;
            case 'R':
            case 'r':
                this.printer.state.cursor.setY(paramValue.toString());
                break;
            case 'V':
            case 'v':
                this.printer.state.cursor.setYDecimeters(paramValue.toString());
            }

            paramValue.setLength(0);
        } while (!token.terminated);
    }

    /**
     * Maps a pitch selector to a fixed pitch for the active slot: empty or 0 gives 10, 2 gives
     * 16.6 and 4 gives 12. Unparsable text or any other selector returns before fontCached is
     * cleared, so the cached font stays in use.
     */
    private void applyFontSizeSetting(String param) {
        int pitchSelector = 0;
        if (param.length() != 0) {
            try {
                pitchSelector = Integer.parseInt(param);
            } catch (Exception ex) {
                return;
            }
        }

        switch (pitchSelector) {
        case 0:
            this.printer.state.fontSettings[this.printer.state.activeSlot].pitch = 10.0F;
            break;
        case 2:
            this.printer.state.fontSettings[this.printer.state.activeSlot].pitch = 16.6F;
            break;
        case 4:
            this.printer.state.fontSettings[this.printer.state.activeSlot].pitch = 12.0F;
            break;
        default:
            return;
        }
        // Marking the slot uncached makes currentFont rebuild it from fontSettings on its next
        // call.
        this.printer.state.fontCached[this.printer.state.activeSlot] = false;
    }
}
