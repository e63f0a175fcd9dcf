/*
 * Reads the group character that follows an escape prefix and hands the rest of the command to a
 * loop for that group. Each loop pulls parameter tokens through PclReader.readParameter and acts
 * on the value gathered in a buffer, until a token marks the command as terminated. Most groups
 * only skip the binary block announced by a W parameter, so its bytes are not read as further
 * commands. The c group writes symbol set and character code into the shared PclPrinterState, and
 * the p group moves that state's cursor.
 */
package com.zalrorel.message.converters.pcl;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EscapeCommandParser
{
  /**
   * Printer state that the c and p groups write into; setContext can replace it between commands.
   */
  private PclPrinterState context;

  private static Logger logger = LoggerFactory.getLogger(EscapeCommandParser.class);

  public EscapeCommandParser(PclPrinterState context)
  {
    this.context = context;
  }

  void setContext(PclPrinterState context)
  {
    this.context = context;
  }

  /**
   * Dispatches on the command group character that follows the escape prefix.
   * Unknown groups are ignored.
   */
  public void parse(InputStream inputStream) throws IOException
  {
    char cmd = (char)inputStream.read();
    switch (cmd) {
    case 'c' :
      parseFontCommand(inputStream);
      break;
    case 'b' :
      parseBCommand(inputStream);
      break;
    case 'd' :
      parseDCommand(inputStream);
      break;
    case 'r' :
      parseRCommand(inputStream);
      break;
    case 's' :
      parseSCommand(inputStream);
      break;
    case 't' :
      parseTCommand(inputStream);
      break;
    case 'g' :
      parseGCommand(inputStream);
      break;
    case 'v' :
      parseVCommand(inputStream);
      break;
    case 'l' :
      parseLCommand(inputStream);
      break;
    case 'm' :
      parseMCommand(inputStream);
      break;
    case 'i' :
      parseICommand(inputStream);
      break;
    case 'p' :
      parsePCommand(inputStream);
      break;
    case 'o' :
      parseOCommand(inputStream);
      break;
    }
  }

  /**
   * Shape shared by every group: read one parameter, act on its terminator letter, clear the
   * buffer, and stop once the token is terminated. Here only W is acted on, by skipping the data
   * block it announces.
   */
  private void parseVCommand(InputStream inputStream)
  {
    StringBuffer paramBuf = new StringBuffer();
    CommandToken token = null;
    do {
      token = PclReader.readParameter(paramBuf, inputStream);
      switch (token.command) {
      case 'w' :
      case 'W' :
        // skipBytes gets the raw parameter text as the byte count, so a value of 120 consumes the
        // next 120 bytes.
        PclReader.skipBytes(inputStream, paramBuf.toString());
        break;
      }
      // Clearing keeps this parameter's digits from prefixing the next one in a combined command.
      paramBuf.setLength(0);
    } while (! token.terminated);
  }

  /**
   * Consumes every t parameter up to the terminating one without acting on any of them.
   */
  private void parseTCommand(InputStream inputStream)
  {
    StringBuffer paramBuf = new StringBuffer();
    CommandToken token = null;
    do {
      token = PclReader.readParameter(paramBuf, inputStream);
      switch (token.command) {
      }
      paramBuf.setLength(0);
    } while (! token.terminated);
  }

  /**
   * As for the t group, parameters are read and discarded.
   */
  private void parseSCommand(InputStream inputStream)
  {
    StringBuffer paramBuf = new StringBuffer();
    CommandToken token = null;
    do {
      token = PclReader.readParameter(paramBuf, inputStream);
      switch (token.command) {
      }
      paramBuf.setLength(0);
    } while (! token.terminated);
  }

  /**
   * Parameters of the r group are read and discarded.
   */
  private void parseRCommand(InputStream inputStream)
  {
    StringBuffer paramBuf = new StringBuffer();
    CommandToken token = null;
    do {
      token = PclReader.readParameter(paramBuf, inputStream);
      switch (token.command) {
      }
      paramBuf.setLength(0);
    } while (! token.terminated);
  }

  /**
   * For the o group, only W data blocks are skipped.
   */
  private void parseOCommand(InputStream inputStream)
  {
    StringBuffer paramBuf = new StringBuffer();
    CommandToken token = null;
    do {
      token = PclReader.readParameter(paramBuf, inputStream);
      switch (token.command) {
      case 'w' :
      case 'W' :
        PclReader.skipBytes(inputStream, paramBuf.toString());
        break;
      }
      paramBuf.setLength(0);
    } while (! token.terminated);
  }

  private void parseMCommand(InputStream inputStream)
  {
    StringBuffer paramBuf = new StringBuffer();
    CommandToken token = null;
    do {
      token = PclReader.readParameter(paramBuf, inputStream);
      switch (token.command) {
      case 'w' :
      case 'W' :
        PclReader.skipBytes(inputStream, paramBuf.toString());
        break;
      }
      paramBuf.setLength(0);
    } while (! token.terminated);
  }

  private void parseLCommand(InputStream inputStream)
  {
    StringBuffer paramBuf = new StringBuffer();
    CommandToken token = null;
    do {
      token = PclReader.readParameter(paramBuf, inputStream);
      switch (token.command) {
      case 'w' :
      case 'W' :
        PclReader.skipBytes(inputStream, paramBuf.toString());
        break;
      }
      paramBuf.setLength(0);
    } while (! token.terminated);
  }

  private void parseICommand(InputStream inputStream)
  {
    StringBuffer paramBuf = new StringBuffer();
    CommandToken token = null;
    do {
      token = PclReader.readParameter(paramBuf, inputStream);
      switch (token.command) {
      case 'w' :
      case 'W' :
        PclReader.skipBytes(inputStream, paramBuf.toString());
        break;
      }
      paramBuf.setLength(0);
    } while (! token.terminated);
  }

  /**
   * Parameters of the g group are read and discarded.
   */
  private void parseGCommand(InputStream inputStream)
  {
    StringBuffer paramBuf = new StringBuffer();
    CommandToken token = null;
    do {
      token = PclReader.readParameter(paramBuf, inputStream);
      switch (token.command) {
      }
      paramBuf.setLength(0);
    } while (! token.terminated);
  }

  private void parseDCommand(InputStream inputStream)
  {
    StringBuffer paramBuf = new StringBuffer();
    CommandToken token = null;
    do {
      token = PclReader.readParameter(paramBuf, inputStream);
      switch (token.command) {
      case 'w' :
      case 'W' :
        PclReader.skipBytes(inputStream, paramBuf.toString());
        break;
      }
      paramBuf.setLength(0);
    } while (! token.terminated);
  }

  /**
   * D and E store an integer in the state. An empty value counts as 0, and a value that does not
   * parse leaves the old setting. R, S and F are only logged, and W skips its data block.
   */
  private void parseFontCommand(InputStream inputStream)
  {
    StringBuffer paramBuf = new StringBuffer();
    CommandToken token = null;
    do {
      token = PclReader.readParameter(paramBuf, inputStream);
      switch (token.command) {
      case 'd' :    // Primary symbol set ID
      case 'D' :
        try {
          // Example: "12" ending in d sets symbolSetId to 12, while "x3" throws
          // NumberFormatException, which is caught here.
          Integer value = Integer.parseInt(paramBuf.length() == 0 ? "0" : paramBuf.toString());
          context.symbolSetId = value;
        }
        catch (Exception ex) {
          // Ignore invalid command
        }
        break;
      case 'e' :
      case 'E' :
        try {
          Integer value = Integer.parseInt(paramBuf.length() == 0 ? "0" : paramBuf.toString());
          context.characterCode = value;
        }
        catch (Exception ex) {
          // Ignore invalid command
        }
        break;
      case 'r' :
      case 'R' :
        // The value is logged so unsupported commands stay visible; the stream position is not
        // changed.
        logger.warn("Symbol set id command(*c{}R) not supported", paramBuf.toString());
        break;
      case 's' :
      case 'S' :
        logger.warn("Symbol set control command(*c{}S) not supported", paramBuf.toString());
        break;
      case 'f' :
      case 'F' :
        logger.warn("Font control command(*c{}F) not supported", paramBuf.toString());
        break;
      case 'w' :
      case 'W' :
        PclReader.skipBytes(inputStream, paramBuf.toString());
        break;
      }
      paramBuf.setLength(0);
    } while (! token.terminated);
  }

  /**
   * In the b group both W and V announce a data block of the given length, and both are skipped
   * the same way.
   */
  private void parseBCommand(InputStream inputStream)
  {
    StringBuffer paramBuf = new StringBuffer();
    CommandToken token = null;
    do {
      token = PclReader.readParameter(paramBuf, inputStream);
      switch (token.command) {
      case 'w' :
      case 'W' :
        PclReader.skipBytes(inputStream, paramBuf.toString());
        break;
      case 'v' :
      case 'V' :
        PclReader.skipBytes(inputStream, paramBuf.toString());
        break;
      }
      paramBuf.setLength(0);
    } while (! token.terminated);
  }

  /**
   * Cursor positioning: X and Y parameters are passed to the cursor as steps.
   * @param inputStream
   */
  private void parsePCommand(InputStream inputStream)
  {
    StringBuffer paramBuf = new StringBuffer();
    CommandToken token = null;
    do {
      token = PclReader.readParameter(paramBuf, inputStream);
      switch (token.command) {
      case 'x' :
      case 'X' :
        // The raw text goes to the cursor unparsed. X and Y may share one command, and each is
        // applied as its token is read.
        context.cursor.setXSteps(paramBuf.toString());
        break;
      case 'Y' :
      case 'y' :
        context.cursor.setYSteps(paramBuf.toString());
        break;
      }
      paramBuf.setLength(0);
    } while (! token.terminated);
  }
}
