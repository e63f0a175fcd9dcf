/*
 * Parses font commands whose settings go to font slot 1 of the shared PclPrinterState. An s group
 * passes each characteristic to the state as raw text and reads a font header announced by W
 * through downloadFont. Any other leading character starts a value whose terminator picks a font
 * by id (X) or a symbol set by letter (A to Z). Exceptions leave parse unchanged as unchecked
 * throws.
 */
package com.zalrorel.message.converters.pcl;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FontBitmapParser
{
  /**
   * Supplies the macro flags that downloadFont checks; context starts out as its state.
   */
  PclProcessor session;
  PclPrinterState context;

  private static Logger logger = LoggerFactory.getLogger(FontBitmapParser.class);

  public FontBitmapParser(PclProcessor session)
  {
    this.session = session;
    this.context = session.state;
  }

  void setContext(PclPrinterState context)
  {
    this.context = context;
  }

  /**
   * Parses font commands for the font at index 1: font characteristics,
   * font header download, and font selection by id or symbol set.
   */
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
              context.setFontSymbolSet(1, paramBuf.toString());
              break;
            case 'p' :
            case 'P' :
              context.setFontSpacing(1, paramBuf.toString());
              break;
            case 'h' :
            case 'H' :
              context.setFontTypeface(1, paramBuf.toString());
              break;
            case 's' :
            case 'S' :
              context.setFontPitch(1, paramBuf.toString());
              break;
            case 'T' :
            case 't' :
              context.setFontStyle(1, paramBuf.toString());
              break;
            case 'v' :
            case 'V' :
              context.setFontWeight(1, paramBuf.toString());
              break;
            case 'w' :
            case 'W' :
              // An empty or non-numeric W value throws NumberFormatException here, which leaves
              // parse through sneakyThrow.
              long bitmapLength = Long.parseLong(paramBuf.toString());
              downloadFont(inputStream, bitmapLength);
              break;
          }
          paramBuf.setLength(0);
        } while (! cmdTkn.terminated);
        

        } 
        break;
      default : {
        // Symbol set selection
        StringBuffer paramBuf = new StringBuffer();
        // The character already consumed belongs to the value, so it is put back in front of the
        // rest before the terminator is read.
        paramBuf.append(cmd);
        CommandToken cmdTkn = PclReader.readParameter(paramBuf, inputStream);
        char ctrlcd = cmdTkn.command;
        // @ ends the command without changing anything.
        if (ctrlcd == '@')
          break;
        else if (ctrlcd == 'X') {
          context.selectFont(paramBuf.toString(), 1);
        }
        else if (ctrlcd >= 'A' && ctrlcd <= 'Z') {
          // An empty value counts as 0, so a terminator N alone looks up "0N".
          if (paramBuf.length() == 0)
            paramBuf.append('0');
          String symbolSetString = paramBuf.append(ctrlcd).toString();
          char symbolSet[] = SymbolSets.lookup(symbolSetString);
          // An unknown set is logged, and slot 1 keeps its previous table.
          if (symbolSet != null)
            context.symbolSets[1] = symbolSet;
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
   * Reads a downloaded font header. Only bitmap font headers (type 0 or 20)
   * are stored; while a macro runs, a header already loaded by that macro is skipped.
   *  
   * @param inputStream
   * @param swOffset length of downloaded font
   */
  private void downloadFont(InputStream inputStream, long swOffset)
  {
    // While a macro runs, a header is skipped whole if the current symbol set carries the same
    // macro invocation id. This way each run of the macro does not store it again.
    if (context.hasSymbolSet() && session.runningMacro) {
      PclFont prev = context.currentSymbolSet();
      if (prev.fontId == session.macroInvocationId) {
        PclReader.skipFully(inputStream, swOffset);
        return;
      }
    }

    // Bytes 0 to 19 are read for every header, and bytes 64 and 65 for format 0x14, hence the two
    // minimum lengths.
    byte btData[] = PclReader.readBytes(inputStream, swOffset);
    if (btData == null || btData.length < 20 || (btData[2] == 0x14 && btData.length < 66)) {
      logger.warn("Font header too short: {} bytes", swOffset);
      return;
    }
    PclFont symbolSet = new PclFont();
    // Byte 2 is the header format, and only 0 and 0x14 are accepted. Byte 3 sets the character
    // range: 0 gives 32..127, 1 gives 32..255, 2 gives 0..255, and any other value keeps the
    // PclFont defaults.
    if (btData[2] == 0 || btData[2] == 0x14) {
      symbolSet.fontType = btData[3] & 0xff;
      if (symbolSet.fontType == 0) {
        symbolSet.firstChar = 0x20;
        symbolSet.lastChar = 127;
      }
      else if (symbolSet.fontType == 1) {
        symbolSet.firstChar = 0x20;
        symbolSet.lastChar = 255;
      }
      else if (symbolSet.fontType == 2) {
        symbolSet.firstChar = 0;
        symbolSet.lastChar = 255;
      }
      
      symbolSet.spacing = btData[13];
      // Two-byte fields are big-endian and unsigned: bytes 0x01 0x0E give 1*256+14 = 270.
      symbolSet.symbolSet = new Integer((btData[14] & 0xff) * 256 + (btData[15] & 0xff));
      symbolSet.pitch = (btData[16] & 0xff) * 256 + (btData[17] & 0xff);
      if (btData[2] == 0x14)
        symbolSet.resolution = (btData[64] & 0xff) * 256 + (btData[65] & 0xff);

      // Height in points from bytes 18 and 19 taken as quarter dots. For example, 200 at
      // resolution 300 gives 200/1200*72 = 12. A resolution of 0 yields Infinity or NaN rather
      // than an exception.
      symbolSet.height = ((float)((btData[18] & 0xff) * 256 + (btData[19] & 0xff)) / (symbolSet.resolution * 4f)) * 72;
      // Tags the font with the macro id so the check at the top can recognise it on the next run.
      if (session.runningMacro)
        symbolSet.fontId = session.macroInvocationId;
      context.putSymbolSet(symbolSet);
    }
    else {
      logger.warn("Not a bitmap font: type {}; symbol set {}", btData[2], btData[14] * 256 + btData[15]);
      return;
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
