/*
 * Reads parameter tokens after a job-control escape and, depending on the terminator, either scans
 * raw bytes or reads whole lines. Both paths read ahead and push unmatched bytes back. The
 * caller's PushbackInputStream therefore needs room for four pushed-back bytes, or unread throws
 * IOException, and the caller sees those bytes again on its next read. Lines are classified by
 * their first two words.
 */
package com.zalrorel.message.converters.pcl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.StringTokenizer;

/**
 * Handles PJL in the input stream: either skips to the next escape sequence
 * or reads PJL lines until an ENTER LANGUAGE command, accepting only PCL.
 */
public class PjlLanguageDetector
{
  PclProcessor session;

  public PjlLanguageDetector(PclProcessor session)
  {
    this.session = session;
  }

  private static int NOT_PJL = -1;
  private static int PJL_ENTER = 0;
  private static int PJL_OTHER = 1;

  public void parse(PushbackInputStream inputStream) throws Exception
  {
    StringBuffer paramBuf = new StringBuffer();
    CommandToken cmdTkn = null;
    do {
      cmdTkn = PclReader.readParameter(paramBuf, inputStream);
      switch (cmdTkn.command) {
      case 'b' :
      case 'B' :
        skipToEscape(inputStream);
        break;
      case 'x':
      case 'X':
        session.flushPending();
        scanForPclEnter(inputStream);
        break;
      }
      paramBuf.setLength(0);
    } while (! cmdTkn.terminated);
  }

  private void skipToEscape(PushbackInputStream inputStream) throws IOException
  {
    int ch = 0;
    while ((ch = inputStream.read()) != -1) {
      // Only ESC followed by % stops the scan; a lone ESC's next byte is consumed. The two bytes
      // are pushed back in reverse so the next read returns ESC first.
      if (ch == 27) {  // \033
        if (inputStream.read() == '%') {
          inputStream.unread('%');
          inputStream.unread(27);
          break;
        }
      }
    }
  }

  private void scanForPclEnter(PushbackInputStream inputStream) throws Exception
  {
    byte pjlLine[] = null;
    while ((pjlLine = readPjlLine(inputStream)) != null) {
      String pjlString = new String(pjlLine);
      int opCode = classifyPjlLine(pjlString);

      if (opCode == PJL_ENTER) {
        String lang = parseLanguage(pjlString);
        if (lang != null) {
          // Any other value ends with an exception, including the empty one from "LANGUAGE=" with
          // nothing after it. A PCL match ends the scan.
          if (! lang.equals("PCL"))
            throw new Exception("Unrecognized language");
          else
            break;
        }
      }
    }
  }

  private byte[] readPjlLine(PushbackInputStream inputStream) throws IOException
  {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    int ch = 0;
    int i = 0;
    // Reads at most four bytes ahead. A shorter stream yields fewer, which then fail the "@PJL"
    // comparison and are pushed back.
    while (i < 4 && ((ch = inputStream.read()) != -1)) {
      outputStream.write(ch);
      i++;
    }
    outputStream.flush();
    byte checkData[] = outputStream.toByteArray();

    if (! "@PJL".equals(new String(checkData))) {
      inputStream.unread(checkData);
      return null;
    }
    while ((ch = inputStream.read()) != -1 && (char)ch != '\n') {
      outputStream.write(ch);
    }
    // A line cut off by end of stream counts as no line and ends the scan. A returned line keeps
    // "@PJL" and any '\r', but not the '\n'.
    if ((char)ch != '\n')
      return null;
    outputStream.flush();
    outputStream.close();
    return outputStream.toByteArray();
  }

  int classifyPjlLine(String pjlString) 
  {
    // '\r' is a delimiter because readPjlLine keeps it. "@PJL ENTER LANGUAGE=PCL\r" gives
    // PJL_ENTER, and "@PJL" alone gives PJL_OTHER.
    StringTokenizer st = new StringTokenizer(pjlString, " \t\r");
    if (st.hasMoreTokens()) {
      if (! st.nextToken().equals("@PJL"))
        return NOT_PJL;
      if (st.hasMoreTokens()) {
        if (st.nextToken().equals("ENTER"))
          return PJL_ENTER;
        else
          return PJL_OTHER;
      }
      else
        return PJL_OTHER;
    }
    else
      return NOT_PJL;
  }

  String parseLanguage(String pjlString)
  {
    int enterIdx = pjlString.indexOf("ENTER ");
    // For "@PJL ENTER LANGUAGE=PCL" the rest is "LANGUAGE=PCL", whose tokens LANGUAGE and PCL give
    // "PCL". A first word other than LANGUAGE returns null, so scanning goes on.
    String str = pjlString.substring(enterIdx + 6);
    StringTokenizer st = new StringTokenizer(str, " \t=\r");
    String language = null;
    if (st.hasMoreTokens()) {
      if (st.nextToken().equals("LANGUAGE")) {
        if (st.hasMoreTokens())
          language = st.nextToken();
        else
          language = "";
      }
    }
    return language;
  }

}
