/*
 * Decodes PCL sequences of the family that its messages write as *c..., one group per parse call.
 * parse reads the group letter and hands the stream to a per-letter method, which loops over
 * StreamUtils.readToken until a token reports terminated. Only *p X/Y and *c E/D change the
 * PclState. The W parameter of several groups and the *b V parameter pass their value and the
 * stream to StreamUtils.skipBytes. Every other parameter is read and dropped. setPrinter replaces
 * the target state, so later calls write into the new one.
 */
package com.zalrorel.message.converters.pcl;

import java.io.InputStream;

public class PclParser {
    /**
     * Receives cursor positions and character and font ids; replaced by setPrinter.
     */
    private PclState printer;

    public PclParser(PclState pclState) {
        printer = pclState;
    }

    void setPrinter(PclState pclState) {
        printer = pclState;
    }

    public void parse(InputStream in) throws Exception {
        // At end of stream, -1 cast to char becomes 0xFFFF, which matches no case, so nothing more
        // is read.
        switch ((char)in.read()) {
            case 'v':
                parseVCommand(in);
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
                parseXYCommand(in);
                break;
            case 'o':
                parseOCommand(in);
                break;
            case 'm':
                parseMCommand(in);
                break;
            case 'l':
                parseLCommand(in);
                break;
            case 'i':
                parseICommand(in);
                break;
            case 'g':
                parseGCommand(in);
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
        }
    }

    /**
     * Only W acts in the *v group: its value goes with the stream to skipBytes and is not applied
     * to the printer.
     */
    private void parseVCommand(InputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = com.zalrorel.message.converters.pcl.StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                case 'W':
                case 'w':
                    StreamUtils.skipBytes(in, valueBuffer.toString());
                    // What to do with this command!
                    break;
                default:
                    break;
            }
            // Emptied after each token so the next parameter's value does not append to this one.
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    /**
     * The *t, *s, *r and *g groups are read to the terminating token and discarded, leaving the
     * stream after the group.
     */
    private void parseTCommand(InputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = com.zalrorel.message.converters.pcl.StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                default:
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    private void parseSCommand(InputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = com.zalrorel.message.converters.pcl.StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                default:
   }

            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    private void parseRCommand(InputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = com.zalrorel.message.converters.pcl.StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                default:
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    /**
     * X and Y pass the raw string to the cursor's inch-based setters, so empty or malformed values
     * are dealt with there.
     */
    private void parseXYCommand(InputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = com.zalrorel.message.converters.pcl.StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                case 'X':
                case 'x':
                    printer.cursor.setHorizontalPositionInches(valueBuffer.toString());
                    break;
                case 'Y':
                case 'y':
                    printer.cursor.setVerticalPositionInches(valueBuffer.toString());
                    break;
                default:
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    /**
     * As in the *v group, only W acts here, passing its value and the stream to skipBytes.
     */
    private void parseOCommand(InputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = com.zalrorel.message.converters.pcl.StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                case 'W':
                case 'w':
                    StreamUtils.skipBytes(in, valueBuffer.toString());
                    // What to do with this command!
                    break;
                default:
                    break;
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    /**
     * The *m group has the same shape: W goes to skipBytes and every other letter is dropped.
     */
    private void parseMCommand(InputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                case 'W':
                case 'w':
                    StreamUtils.skipBytes(in, valueBuffer.toString());
                    // What to do with this command!
                    break;
                default:
                    break;
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    /**
     * The *l group's W value likewise goes to skipBytes; other letters change nothing.
     */
    private void parseLCommand(InputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                case 'W':
                case 'w':
                    StreamUtils.skipBytes(in, valueBuffer.toString());
                    // What to do with this command!
                    break;
                default:
                    break;
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    /**
     * The *i group's W value likewise goes to skipBytes; other letters change nothing.
     */
    private void parseICommand(InputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                case 'W':
                case 'w':
                    StreamUtils.skipBytes(in, valueBuffer.toString());
                    // What to do with this command!
                    break;
                default:
                    break;
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    private void parseGCommand(InputStream in) throws Exception {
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
     * The *d group's W value likewise goes to skipBytes; other letters change nothing.
     */
    private void parseDCommand(InputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                case 'W':
                case 'w':
                    StreamUtils.skipBytes(in, valueBuffer.toString());
                    // What to do with this command!
                    break;
                default:
                    break;
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    /**
     * *c group: R, S and F are logged with their value, E and D set ids on the printer, and W goes
     * to skipBytes.
     */
    private void parseCCommand(InputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                case 'R':
                case 'r':
                    System.err.println("WARNING: symbol set id command(*c" + valueBuffer.toString() + "R) not supported");
                    break;
                case 'S':
                case 's':
                    System.err.println("WARNING: symbol set control command(*c" + valueBuffer.toString() + "S) not supported");
                    break;
                case 'F':
                case 'f':
                    System.err.println("WARNING: font control command(*c" + valueBuffer.toString() + "F) not supported");
                    break;
                case 'E':
                case 'e':
                    // An empty value counts as 0, so *cE sets currentChar to 0. Unparsable text
                    // leaves the previous value, because the exception is swallowed.
                    try {
                        printer.currentChar = (new Integer(Integer.parseInt(valueBuffer.length() == 0 ? "0" : valueBuffer.toString())));
                    } catch (Exception e) {
                    }
                    break;
                case 'D':
                case 'd':
                    try {
                        // The same parsing rule applies to currentId.
                        printer.currentId = (new Integer(Integer.parseInt(valueBuffer.length() == 0 ? "0" : valueBuffer.toString())));
                    } catch (Exception e) {
                    }
                    break;
                case 'W':
                case 'w':
                    StreamUtils.skipBytes(in, valueBuffer.toString());
                    // What to do with this command!
                    break;
                default:
                    break;
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }

    /**
     * *b group: both V and W hand their value and the stream to skipBytes; nothing here uses that
     * data.
     */
    private void parseBCommand(InputStream in) throws Exception {
        ParseToken pt;
        StringBuffer valueBuffer = new StringBuffer();
        pt = null;
        do {
            pt = StreamUtils.readToken(valueBuffer, in);
            switch (pt.code) {
                case 'V':
                case 'v':
                    StreamUtils.skipBytes(in, valueBuffer.toString());
                    // What to do with this command!
                    break;
                case 'W':
                case 'w':
                    StreamUtils.skipBytes(in, valueBuffer.toString());
                    // What to do with this command!
                    break;
                default:
                    break;
            }
            valueBuffer.setLength(0);
        } while (!pt.terminated);
    }
}
