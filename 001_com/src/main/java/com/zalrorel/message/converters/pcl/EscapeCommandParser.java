/*
 * Decodes the parameter groups of PCL escape sequences that its messages write as Esc&..., and
 * applies each value to the shared PclParser2 and its nested state. The caller has already
 * consumed the prefix, because parse reads the group letter directly and routes to one per-letter
 * method. Each of those methods loops on StreamUtils.readToken, which returns a command letter and
 * a terminated flag and fills a buffer with the value; the loop ends when a token reports
 * terminated. Values reach setters as raw strings, so number parsing and range checks happen in
 * the receiving objects. Many unsupported commands are still read, then dropped or only logged to
 * standard error.
 */
package com.zalrorel.message.converters.pcl;

import java.io.PushbackInputStream;

public class EscapeCommandParser {
    /**
     * Parser holding the pending output, bitmap handler, text flag and nested state that the
     * handled commands read or change; it is passed in, not created, so every change is visible to
     * the parser's other holders.
     */
    PclParser2 state;
    /**
     * When true, Esc&l#O changes the font family without calling flushPending; Esc&l#A and Esc&a#G
     * flush regardless of this flag.
     */
    private final boolean suppressFormFeed;

    public EscapeCommandParser(PclParser2 state, boolean suppressFormFeed) {
        this.state = state;
        this.suppressFormFeed = suppressFormFeed;
    }

    /**
     * Reads one byte to pick the group. An unknown letter, or end of stream (-1 cast to char
     * 0xFFFF), matches no case and returns with the group's parameters still unread.
     */
    public void parse(PushbackInputStream in) throws Exception {
        switch ((char) in.read()) {
            case 'u':
                parseUCommand(in);
                break;
            case 't':
                parseTCommand(in);
                break;
            case 's':
                parseSCommand(in);
                break;
            case 'r':
                parseRCommand(in);
                break;
            case 'p':
                parsePCommand(in);
                break;
            case 'n':
                parseNCommand(in);
                break;
            case 'l':
                parseLCommand(in);
                break;
            case 'k':
                parseKCommand(in);
                break;
            case 'f':
                parseFCommand(in);
                break;
            case 'd':
                parseDCommand(in);
                break;
            case 'c':
                parseCCommand(in);
                break;
            case 'b':
                parseBCommand(in);
                break;
            case 'a':
                parseACommand(in);
                break;
        }
    }

    /**
     * Esc&u#D passes its value to setResolution; any other letter in the group is read and
     * dropped.
     */
    private void parseUCommand(PushbackInputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            // Each call yields one value and letter pair. In PCL a lowercase letter continues a
            // combined sequence and an uppercase one ends it, so both cases are matched below.
            pt = StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                case 'd':
                case 'D':
                    state.state.setResolution(valueBuffer.toString());
                    break;
                default:

            }
            // Cleared after every token so the next value starts empty; without it "6" followed by
            // "8" would be read as "68".
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    /**
     * Esc&t#P is logged as unsupported and nothing is changed.
     */
    private void parseTCommand(PushbackInputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                case 'P':
                case 'p':
                    System.err.println("WARNING: text parsing method command(Esc&t#P) not supported");
                    break;
                default:
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    private void parseSCommand(PushbackInputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                case 'c':
                case 'C':
                    // The warning echoes the received value so the dropped setting shows in the
                    // log.
                    System.err.println("WARNING: end of line wrap command(Esc&s" + valueBuffer.toString() + "C) not supported");
                    break;
                default:
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    /**
     * Every Esc&r parameter is read and discarded, so the stream resumes after the group.
     */
    private void parseRCommand(PushbackInputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                default:
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    /**
     * Esc&p#X: the value is a byte count that goes, together with the stream itself, to handleRaw.
     */
    private void parsePCommand(PushbackInputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                case 'x':
                case 'X':
                    // The count starts at 0. An empty value, an unparsable one (logged) or a
                    // negative one leaves b at or below 0, so handleRaw is not called. Example:
                    // "12" gives b = 12 and one handleRaw(12, in) call.
                    long b = 0;
                    String s = valueBuffer.toString();
                    if (s.length() != 0) {
                        try {
                            b = Long.parseLong(s);
                        } catch (Exception e) {
                            System.err.println("Failue decoding how many characters for print transparent");
                        }
                    }
                    if (b > 0) {
                        state.handleRaw(b, in);
                    }
                    break;
                default:
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    private void parseNCommand(PushbackInputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                case 'w':
                case 'W':
                    System.err.println("WARNING: paper type command(Esc&n#W) not supported");
                    break;
                default:
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    /**
     * Esc&l group: offsets, margins, line spacing, pitch, font family and symbol set, plus several
     * commands that are only logged.
     */
    private void parseLCommand(PushbackInputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                case 'u':
                case 'U':
                    // U and Z pass the raw string to the horizontal and vertical offset setters.
                    state.state.setXOffset(valueBuffer.toString());
                    break;
                case 'z':
                case 'Z':
                    state.state.setYOffset(valueBuffer.toString());
                    break;
                case 't':
                case 'T':
                    System.err.println("WARNING: stacking position command(Esc&l#T) not supported");
                    break;
                case 's':
                case 'S':
                    System.err.println("WARNING: duplex mode command(Esc&l#S) not supported");
                    break;
                case 'p':
                case 'P':
                    System.err.println("WARNING: page length command(Esc&l#P) not supported");
                    break;
                case 'o':
                case 'O':
                    // Ignored while state.inText is set. Otherwise the value is stored with
                    // setFontFamily, pending output is flushed unless suppressFormFeed is set, and
                    // the bitmap selection is cleared.
                    if (!state.inText) {
                        state.state.setFontFamily(valueBuffer.toString());
                        if (!suppressFormFeed) state.flushPending();
                        state.bitmapHandler.clearSelection();
                    }
                    break;
                case 'l':
                case 'L':
                    System.err.println("WARNING: perforation skip command(Esc&l#L) not supported");
                    break;
                case 'f':
                case 'F':
                    // F feeds setBottomMargin and E feeds setTopMargin. Both return early when
                    // pitch is 0 and turn the line count into inches by dividing by fontSpacing.
                    state.state.pageLayout.setBottomMargin(valueBuffer.toString());
                    break;
                case 'e':
                case 'E':
                    state.state.pageLayout.setTopMargin(valueBuffer.toString());
                    break;
                case 'd':
                case 'D':
                    state.state.setSpacing(valueBuffer.toString());
                    break;
                case 'c':
                case 'C':
                    state.state.setPitch(valueBuffer.toString());
                    break;
                case 'a':
                case 'A':
                    // Unlike O, A ignores inText and flushes pending output whether or not
                    // suppressFormFeed is set, then clears the bitmap selection.
                    state.state.setSymbolSet(valueBuffer.toString());
                    state.flushPending();
                    state.bitmapHandler.clearSelection();
                    break;
                default:
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    /**
     * Esc&k group: pitch code, point size, line terminator, and a print mode command that is only
     * logged.
     */
    private void parseKCommand(PushbackInputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                case 's':
                case 'S':
                    // S is mapped through setFontPitch: 0 gives pitch 10, 2 gives 16.6 and 4 gives
                    // 12; any other code is ignored.
                    setFontPitch(valueBuffer.toString());
                    break;
                case 'h':
                case 'H':
                    // H logs a warning but still passes the value to setPointSize.
                    System.err.println("WARNING: set hmi escape code encountered");
                    state.state.setPointSize(valueBuffer.toString());
                    break;
                case 'g':
                case 'G':
                    state.state.setLineTerminator(valueBuffer.toString());
                    break;
                case 'w':
                case 'W':
                    System.err.println("WARNING: text print mode command(Esc&k#W) not supported");
                    break;
                default:
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    /**
     * Esc&f group: S saves or restores the cursor. X and Y go to the bitmap handler together with
     * their letter and the stream.
     */
    private void parseFCommand(PushbackInputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                case 's':
                case 'S':
                    state.state.saveOrRestoreCursor(valueBuffer.toString());
                    break;
                case 'x':
                case 'X':
                case 'y':
                case 'Y':
                    state.bitmapHandler.handleCommand(pt.code, valueBuffer.toString(), in);
                    break;
                default:
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    /**
     * Esc&d, Esc&c and Esc&b groups are read to their end and discarded, with no state change.
     */
    private void parseDCommand(PushbackInputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                default:
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    private void parseCCommand(PushbackInputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                default:
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    private void parseBCommand(PushbackInputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                default:
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    /**
     * Esc&a group: cursor positioning, left and right margins, horizontal motion, flush and
     * rotation.
     */
    private void parseACommand(PushbackInputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                case 'h':
                case 'H':
                    // H and V set the position in decipoints; R sets the vertical position in
                    // lines.
                    state.state.cursor.setHorizontalPositionDecipoints(valueBuffer.toString());
                    break;
                case 'v':
                case 'V':
                    state.state.cursor.setVerticalPositionDecipoints(valueBuffer.toString());
                    break;
                case 'r':
                case 'R':
                    state.state.cursor.setVerticalPositionLines(valueBuffer.toString());
                    break;
                case 'l':
                case 'L':
                    // L and M go to PageLayout, which turns columns into inches as value ×
                    // pointSize / 120 and keeps the cursor inside the new margin.
                    state.state.pageLayout.setLeftMargin(valueBuffer.toString());
                    break;
                case 'm':
                case 'M':
                    state.state.pageLayout.setRightMargin(valueBuffer.toString());
                    break;
                case 'c':
                case 'C':
                    state.state.cursor.setHorizontalMotionDots(valueBuffer.toString());
                    break;
                case 'g':
                case 'G':
                    // G flushes pending output and ignores its value.
                    state.flushPending();
                    break;
                case 'p':
                case 'P':
                    // P logs a warning but still passes the value to setRotation.
                    System.err.println("WARNING: print direction command(&a#P) not supported");
                    state.state.setRotation(valueBuffer.toString());
                    break;
                default:
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    /**
     * Converts a pitch code for the active font slot. An empty string counts as 0, so pitch
     * becomes 10. Unparsable text, or an unlisted code such as 1, returns without any change. Only
     * a stored change clears loaded for the active slot.
     */
    private void setFontPitch(String s) {
        int i = 0;
        if (s.length() != 0) {
            try {
                i = Integer.parseInt(s);
            } catch (Exception e) {
                return;
            }
        }
        switch (i) {
            case 0:
                state.state.fontSources[state.state.activeSlot].pitch = 10;
                break;
            case 2:
                state.state.fontSources[state.state.activeSlot].pitch = (float) 16.6;
                break;
            case 4:
                state.state.fontSources[state.state.activeSlot].pitch = 12;
                break;
            default:
                return;
        }
        state.state.loaded[state.state.activeSlot] = false;

    }
}
