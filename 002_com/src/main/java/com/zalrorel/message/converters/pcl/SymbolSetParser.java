/*
 * Parses font commands whose settings go to font slot 0 of the shared PclPrinterState. An s group
 * passes each characteristic to the state as raw text and turns a W block into a downloaded glyph;
 * an f group only skips W data. Any other leading character starts a value whose terminator skips
 * data (W), selects a font by id (X) or picks a symbol set by letter. Exceptions leave parse
 * unchanged as unchecked throws, while downloadChar logs its own failures.
 */
package com.zalrorel.message.converters.pcl;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SymbolSetParser
{
  PclPrinterState context;

  private static Logger logger = LoggerFactory.getLogger(SymbolSetParser.class);

  public SymbolSetParser(PclPrinterState context)
  {
    this.context = context;
  }

  void setContext(PclPrinterState context)
  {
    this.context =  context;
  }

  public void parse(InputStream inputStream)
  {
    try {
      int ch = inputStream.read();
      char cmd = (char)ch;
      switch (cmd) {
      case 's' : {
        StringBuffer paramBuf = new StringBuffer();
        CommandToken cmdTkn = null;
        do {
          cmdTkn = PclReader.readParameter(paramBuf, inputStream);
          switch (cmdTkn.command) {
            case 'b' :
            case 'B' :
              context.setFontSymbolSet(0, paramBuf.toString());
              break;
            case 'p' :
            case 'P' :
              context.setFontSpacing(0, paramBuf.toString());
              break;
            case 'h' :
            case 'H' :
              context.setFontTypeface(0, paramBuf.toString());
              break;
            case 's' :
            case 'S' :
              context.setFontPitch(0, paramBuf.toString());
              break;
            case 'T' :
            case 't' :
              context.setFontStyle(0, paramBuf.toString());
              break;
            case 'v' :
            case 'V' :
              context.setFontWeight(0, paramBuf.toString());
              break;
            case 'w' :
            case 'W' :
              // An empty or non-numeric value throws here and leaves parse through sneakyThrow.
              long swOffset = Long.parseLong(paramBuf.toString());
              downloadChar(inputStream, swOffset);
              break;
          }
          paramBuf.setLength(0);
        } while (! cmdTkn.terminated);
        

        } 
        break;
      case 'f' : {
        StringBuffer paramBuf = new StringBuffer();
        CommandToken cmdTkn = null;
        do {
          cmdTkn = PclReader.readParameter(paramBuf, inputStream);
          switch (cmdTkn.command) {
          case 'w' :
          case 'W' :
            PclReader.skipBytes(inputStream, paramBuf.toString());
            break;
          }
          paramBuf.setLength(0);

        } while (! cmdTkn.terminated);
        } 
        
        break;
      default : {
        StringBuffer paramBuf = new StringBuffer();
        // The character already consumed is the first of the value, so it is put back in front of
        // the rest.
        paramBuf.append(cmd);
        CommandToken cmdTkn = PclReader.readParameter(paramBuf, inputStream);
        char ctrlcd = cmdTkn.command;
        // W is tested before the A to Z range, so its data block is skipped instead of being
        // looked up as a symbol set.
        if (ctrlcd == 'W')
          PclReader.skipBytes(inputStream, paramBuf.toString());
        else if (ctrlcd == 'X') {
          context.selectFont(paramBuf.toString(), 0);
        }
        else if (ctrlcd >= 'A' && ctrlcd <= 'Z') {
          // An empty value counts as 0 before the terminator letter is appended.
          if (paramBuf.length() == 0)
            paramBuf.append('0');
          String symbolSetString = paramBuf.append(ctrlcd).toString();
          char symbolSet[] = SymbolSets.lookup(symbolSetString);
          if (symbolSet != null)
            context.symbolSets[0] = symbolSet;
          else
            logger.error("Symbol set {} is not defined", symbolSetString);
        }
        }
      }
    }
    catch (Exception ex) {
      throw sneakyThrow(ex);
    }
  }
  
  /**
   * Download character. Only format 4 is handled; the bitmap data is stored inverted.
   * @param inputStream
   * @param swOffset length of download character data.
   */
  private void downloadChar(InputStream inputStream, long swOffset)
  {
    try {
      byte downloadData[] = PclReader.readBytes(inputStream, swOffset);
      // Bytes 0 to 15 form the header read below, so shorter data is dropped with a warning;
      // formats other than 4 return without logging.
      if (downloadData == null || downloadData.length < 16) {
        logger.warn("Download char data too short: {} bytes", swOffset);
        return;
      }
      int format = downloadData[0];
      if (format != 4)
        return;

      // High bytes are signed and low bytes unsigned, so each field is a signed 16-bit big-endian
      // value: 0xFF 0xFE gives -1*256+254 = -2.
      int swidth = (downloadData[10] * 256) + (downloadData[11] & 0xff);
      int sh = (downloadData[12] * 256) + (downloadData[13] & 0xff);
      int sxOffset = (downloadData[6] * 256) + (downloadData[7] & 0xff);
      int syOffset = (downloadData[8] * 256) + (downloadData[9] & 0xff);
      // Bytes 14 and 15 are divided by 4, so 1200 gives a scale of 300.
      float sxres = ((downloadData[14] * 256) + (downloadData[15] & 0xff)) / 4f;
      DownloadedGlyph charMap = new DownloadedGlyph();
      charMap.scale = sxres;
      charMap.width = swidth;
      charMap.height = sh;
      charMap.leftOffset = sxOffset;
      charMap.topOffset = syOffset;
      int i;
      byte cdata[];

      // Everything after the 16-byte header is bitmap data; a 16-byte download gives an empty
      // array.
      cdata = new byte[downloadData.length - 16];
      System.arraycopy(downloadData, 16, cdata, 0, cdata.length);
      for (i = 0; i < cdata.length; i++) {
        // XOR with all ones flips every bit, so 0x0F becomes 0xF0.
        cdata[i] = (byte)(cdata[i] ^ 0xffffffff);
      }
      charMap.bitmapData = cdata;
      context.addGlyph(charMap);
    }
    catch (Exception ex) {
      // Errors are logged and swallowed, so parse goes on with the next parameter.
      logger.error("Download char", ex);
    }
  }

  /**
   * Rethrows the given exception unchanged without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }

}
