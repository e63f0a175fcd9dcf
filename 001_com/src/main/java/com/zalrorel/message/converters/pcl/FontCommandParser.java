/*
 * Handles the body of a font-related escape sequence read from a stream, writing its results into
 * slot 1 of the shared PclState. The first character picks the form: 's' starts a run of
 * value-plus-letter tokens that set font attributes or download a bitmap font header. Anything
 * else is read as one numeric token that selects a font or a symbol set. readBitmapFont decodes
 * the downloaded header into a BitmapSoftFont and registers it, unless it is skipped or rejected.
 */
package com.zalrorel.message.converters.pcl;

import java.io.InputStream;

public class FontCommandParser {

  PclParser2 context;
  PclState state;

  public FontCommandParser(PclParser2 context) {
    this.context = context;
    this.state = context.state;
  }

  /**
   * Lets the owner switch to another PclState; later parses write to that one instead.
   */
  void setState( PclState state) {
    this.state = state;
  }

  public void parse(InputStream command) throws Exception {

    char code = (char)command.read();
    switch (code) {
      case 's' :
        StringBuffer value2 = new StringBuffer();
        ParseToken lastToken2 = null;
        // Reads tokens until one is marked terminated, so several attributes can share one
        // sequence.
        do {
          lastToken2 = StreamUtils.readToken(value2, command);
          switch (lastToken2.code) {
            case 'p' :
            case 'P' :
              state.setSourceResolution(1, value2.toString());
              break;
            case 'v' :
            case 'V' :
              state.setSourceLineEnding(1, value2.toString());
              break;
            case 'h' :
            case 'H' :
              state.setSourceName(1, value2.toString());
              break;
            case 'b' :
            case 'B' :
              state.setSourcePitch(1, value2.toString());
              break;
            case 's' :
            case 'S' :
              state.setSourceSpacing(1, value2.toString());
              break;
            case 't' :
            case 'T' :
              state.setSourcePointSize(1, value2.toString());
              break;
            case 'W' :
            case 'w' :
              // The token's value is the byte count of the font data that follows; a non-numeric
              // value throws out of parse.
              readBitmapFont(command, Long.parseLong(value2.toString()));
              break;
            default:
          }
          // Cleared so the next token's digits do not run on from this one's.
          value2.setLength(0);
        } while (!lastToken2.terminated);
        break;
      default : // code is presumably a digit here
        StringBuffer sfo = new StringBuffer();
        sfo.append(code);
        ParseToken token0 = StreamUtils.readToken(sfo, command); 
        switch(token0.code) {
            // A '@' terminator is accepted and ignored.
            case '@':
              break;
            case 'X':
              state.selectFont(sfo.toString(), 1);
              break;
            default : 
                // An uppercase terminator forms a symbol-set id from the number and the letter;
                // lowercase and other terminators do nothing.
                if (token0.code >= 'A' && token0.code <= 'Z')
                {
                  if (sfo.length() == 0) sfo.append('0');
                  String setId = sfo.append(token0.code).toString();
                  char[] m = SymbolSetTable.lookup(setId);
                  if (m != null)
                    state.fontData[1] = m;
                  else
                    System.err.println("ERROR: symbol set " + setId + " is not defined");
                }
      }
    }
  }

  private void readBitmapFont(InputStream command, long length) throws Exception {
    // When a font is already current, text is being parsed and that font's pendingId equals the
    // current depth, the data is skipped instead of decoded again.
    if (state.hasFont() && context.inText && state.getFont().pendingId == context.depth) {
      StreamUtils.skipBytes(command, length);
      return;
    }
    byte[] bytes = command.readNBytes((int) length);
    // Format 20 needs at least 66 bytes because resolution is read from bytes 64 and 65.
    if (bytes.length < 20 || (bytes[2] == 20 && bytes.length < 66)) {
      System.out.println("WARNING: Font header too short: " + bytes.length + " bytes");
      return;
    }
    BitmapSoftFont font = new BitmapSoftFont();
    if (bytes[2] == 0 || bytes[2] == 20) {
      font.fontType = bytes[3] & 0xff;
      // Other font types leave firstChar and lastChar as BitmapSoftFont sets them.
      if (font.fontType == 0) {
        font.firstChar = 32;
        font.lastChar = 127;
      }
      else if (font.fontType == 1) {
        font.firstChar = 32;
        font.lastChar = 255;
      }
      else if (font.fontType == 2) {
        font.firstChar = 0;
        font.lastChar = 255;
      }
      font.spacing = bytes[13];
      font.symbolSet = new Integer((bytes[14] & 0xff) * 256 + (bytes[15] & 0xff));
      font.pitch = (bytes[16] & 0xff) * 256 + (bytes[17] & 0xff);
      if (bytes[2] == 20)
        font.resolution = (bytes[64] & 0xff) * 256 + (bytes[65] & 0xff);
      // Example: a height field of 200 at resolution 300 gives 200 / 1200 * 72 = 12.0.
      font.height = (float)((bytes[18] & 0xff) * 256 + (bytes[19] & 0xff)) / (font.resolution * 4.0f) * 72.0f;
      // a font defined while inside text is tagged with the current depth
      if (context.inText)
        font.pendingId = context.depth;
      state.registerFont(font);
    }
    else {
      System.out.println("WARNING: Not a bitmap font: type " + bytes[2] + "; symbol set " + (bytes[14] * 256 + bytes[15]));
    }
  }
}
