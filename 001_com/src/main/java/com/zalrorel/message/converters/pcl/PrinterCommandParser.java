/*
 * Handles the body of an escape sequence read from a stream, writing its results into slot 0 of
 * the shared PclState. The first character picks the form: 'f' reads tokens and skips any data
 * counted by a 'W' token, and 's' reads tokens that set font attributes or carry raster data.
 * Anything else is read as one numeric token that skips data, selects a font or sets a symbol set.
 * readRasterGraphic turns a counted block into a RasterBuffer and passes it to defineGlyph.
 */
package com.zalrorel.message.converters.pcl;

import java.io.InputStream;

public class PrinterCommandParser {

  PclState state;

  public PrinterCommandParser(PclState state) {
    this.state = state;
  }

  void setState( PclState state) {
    this.state = state;
  }


  public void parse(InputStream command) throws Exception {

    char code = (char)command.read();
    switch (code) {
      case 'f' :
        StringBuffer value2 = new StringBuffer();
        ParseToken lastToken2 = null;
        do {
          lastToken2 = StreamUtils.readToken(value2, command);
          switch (lastToken2.code) {
            // The value is both logged and used as the number of bytes to skip past.
            case 'W' :
            case 'w' :
              System.out.println("Esc(f#W: " + value2.toString());
              StreamUtils.skipBytes(command, value2.toString());
              break;
            default:
          }
          value2.setLength(0);
        } while (!lastToken2.terminated);
        break;
      case 's' :
        StringBuffer value = new StringBuffer();
        ParseToken lastToken = null;
        do {
          lastToken = StreamUtils.readToken(value, command);
          switch (lastToken.code) {
            case 'p' :
            case 'P' :
              state.setSourceResolution(0, value.toString());
              break;
            case 'v' :
            case 'V' :
              state.setSourceLineEnding(0, value.toString());
              break;
            case 'h' :
            case 'H' :
              state.setSourceName(0, value.toString());
              break;
            case 'b' :
            case 'B' :
              state.setSourcePitch(0, value.toString());
              break;
            case 's' :
            case 'S' :
              state.setSourceSpacing(0, value.toString());
              break;
            case 't' :
            case 'T' :
              state.setSourcePointSize(0, value.toString());
              break;
            case 'W' :
            case 'w' :
              // A non-numeric count throws NumberFormatException out of parse.
              readRasterGraphic(command, Long.parseLong(value.toString()));  
              break;
            default:
          }
          value.setLength(0);
        } while (!lastToken.terminated);
        break;
      default : // code is presumably a digit here
        StringBuffer sfo = new StringBuffer();
        sfo.append(code);
        ParseToken token0 = StreamUtils.readToken(sfo, command); 
        switch(token0.code) {
            case 'W':
              StreamUtils.skipBytes(command, sfo.toString());
              break;
            case 'X':
              state.selectFont(sfo.toString(), 0);
              break;
            default : 
                // The symbol-set id is the digits plus the uppercase letter; any other terminator
                // does nothing.
                if (token0.code >= 'A' && token0.code <= 'Z')
                {
                  if (sfo.length() == 0) sfo.append('0');
                  String setId = sfo.append(token0.code).toString();
                  char[] m = SymbolSetTable.lookup(setId);
                  if (m != null)
                    state.fontData[0] = m;
                  else
                    System.err.println("ERROR: symbol set " + setId + " is not defined");
                }
      }
    }
  }

  private void readRasterGraphic(InputStream command, long count) {
    try {
      byte[] bytes = command.readNBytes((int) count);
      // Only a complete read of at least 16 bytes whose first byte is 4 is used; anything else is
      // dropped without a message.
      if (bytes.length >= 16 && bytes.length == count && bytes[0] == 4) {
        RasterBuffer raster = new RasterBuffer();
        // Header fields are 16-bit big-endian; for example bytes 0x04 and 0xB0 give 1200, so the
        // resolution is 300.0.
        raster.resolution = ((bytes[14] * 256) + (bytes[15] & 255)) / 4.0f;
        raster.width = ((bytes[10] * 256) + (bytes[11] & 255));
        raster.height = ((bytes[12] * 256) + (bytes[13] & 255));
        raster.compression = (bytes[6] * 256) + (bytes[7] & 255);
        raster.pixelDepth = (bytes[8] * 256) + (bytes[9] & 255);
        // Everything after the 16-byte header is pixel data.
        byte[] buffer = new byte[(int)count - 16];
        System.arraycopy(bytes, 16, buffer, 0, buffer.length);
        for (int i = 0; i < buffer.length; i++)
          buffer[i] ^= 0xffffffff;
        raster.data = buffer;
        state.defineGlyph(raster);
      }
    }
    catch (Exception iox) {
      // Read errors are printed and swallowed, so no glyph is defined and parse carries on.
      iox.printStackTrace();
    }
  }
}
