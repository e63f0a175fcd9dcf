/*
 * Splits a DSC-structured PostScript file into page ranges. The constructor reads the whole file,
 * and parse records byte offsets for the %%Pages header line (or %%EndComments as a fallback), for
 * each top-level %%Page section and for the trailer. It throws if the header or the pages are
 * missing. writePageRange then copies byte spans from the original file into a new one: the
 * header, a rewritten %%Pages line, everything before the first page, the chosen pages with new
 * ordinals, and the trailer. Both phases share these offsets, so the file must not change between
 * construction and writing.
 */
package com.zalrorel.message.files;

import com.zalrorel.viperclients.common.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class PsPageSplitter {

  private final File file;
  /**
   * Each offset field holds -1 until its marker is found.
   */
  private int pagesStart = -1;
  private int pagesLineEnd = -1;
  private int commentsEnd = -1;
  private int commentsEndLineEnd = -1;
  private int trailerStart = -1;
  private final List<PsPage> pages = new ArrayList<PsPage>();

  private final static byte[] COMMENT_PREFIX = toAsciiBytes("%%");
  private final static byte[] PAGES_MARKER = toAsciiBytes("%%Pages:");
  private final static byte[] PAGE_MARKER = toAsciiBytes("%%Page:");
  private final static byte[] END_COMMENTS_MARKER = toAsciiBytes("%%EndComments");
  private final static byte[] TRAILER_MARKER = toAsciiBytes("%%Trailer");
  private final static byte[] EOF_MARKER = toAsciiBytes("%%EOF");

  private final static byte[] BEGIN_DOCUMENT_MARKER = toAsciiBytes("%%BeginDocument");
  private final static byte[] BEGIN_BINARY_MARKER = toAsciiBytes("%%BeginBinary");
  private final static byte[] BEGIN_FILE_MARKER = toAsciiBytes("%%BeginFile");
  private final static byte[] END_DOCUMENT_MARKER = toAsciiBytes("%%EndDocument");
  private final static byte[] END_BINARY_MARKER = toAsciiBytes("%%EndBinary");
  private final static byte[] END_FILE_MARKER = toAsciiBytes("%%EndFile");

  private static byte[] toAsciiBytes(String s) {
    try {
      return s.getBytes("US-ASCII");
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }

  private static class PsPage {
    String label;
    int startOffset; // beginning of "%%Page:"
    int bodyOffset; // first char after "%%Page:" line
    int endOffset; // beginning of next %%Page or trailer
  }

  public PsPageSplitter(File file) {
    this.file = file;
    parse();
  }

  private void parse() {
    try {
      int fileSize = (int) file.length();

      ByteBuffer data = ByteBuffer.wrap(FileUtils.readFileBytes(file));

      int offset = 0;
      int nextOffset;

      int confDepth = 0; // conformation tags depth

      PsPage page = null;

      // offset is the start of the current line and nextOffset is the start of the following one.
      // The loop ends when no bytes remain.
      while ((nextOffset = findLineEnd(data, offset)) != -1) {
        if (!matchesAny(data, offset, COMMENT_PREFIX)) {
          // line without comment - inside binary data perhaps
        } else if (matchesAny(data, offset, PAGES_MARKER) && confDepth == 0 && pagesStart == -1) {
          pagesStart = offset;
          pagesLineEnd = nextOffset;
        } else if (matchesAny(data, offset, END_COMMENTS_MARKER) && confDepth == 0 && commentsEnd == -1) {
          commentsEnd = offset;
          commentsEndLineEnd = nextOffset;
        } else if (matchesAny(data, offset, PAGE_MARKER) && confDepth == 0) {
          if (page != null) {
            page.endOffset = offset;
            pages.add(page);
          }
          page = new PsPage();
          page.label = readPageLabel(data, offset);
          page.startOffset = offset;
          page.bodyOffset = nextOffset;
        } else if (matchesAny(data, offset, BEGIN_BINARY_MARKER, BEGIN_DOCUMENT_MARKER, BEGIN_FILE_MARKER)) {
          confDepth++;
        } else if (matchesAny(data, offset, END_BINARY_MARKER, END_DOCUMENT_MARKER, END_FILE_MARKER)) {
          confDepth--;
        } else if (matchesAny(data, offset, TRAILER_MARKER, EOF_MARKER) && confDepth == 0) {
          if (page != null) {
            page.endOffset = offset;
            pages.add(page);
          }
          trailerStart = offset;
          // Scanning stops at the first top-level %%Trailer or %%EOF, which also closes the last
          // open page.
          break;
        }
        offset = nextOffset;
      }
      if (trailerStart == -1 && page != null) { // No trailer - add last found page if any
        page.endOffset = fileSize;
        pages.add(page);
      }

      // When there is no %%Pages line, the %%EndComments line is used instead, so writePageRange
      // puts the new %%Pages line in its place.
      if (pagesStart == -1) {
        pagesStart = commentsEnd;
        pagesLineEnd = commentsEndLineEnd;
      }

      if (pagesStart == -1) {
        throw new PsParseException("Missing %%Pages comment");
      }
      if (pages.isEmpty()) {
        throw new PsParseException("Missing %%Page comment");
      }
    } catch (Exception e) {
      // PsParseException is checked; sneakyThrow lets it leave the constructor without being
      // declared.
      throw sneakyThrow(e);
    }
  }

  private static String readPageLabel(ByteBuffer data, int lineOffset) {
    int cpos = lineOffset + PAGE_MARKER.length;
    cpos = skipBlanks(data, cpos);
    int labelEnd;

    if (data.get(cpos) == '(') { // Label in parentheses
      labelEnd = indexOfAny(data, cpos, new byte[] {}) + 1;
    } else {
      labelEnd = indexOfAny(data, cpos, new byte[] {});
    }
    // The bytes from the label start up to labelEnd are copied one at a time and decoded with the
    // platform default charset.
    byte[] labelBytes = new byte[labelEnd - cpos];
    for (int i = 0; i < labelEnd - cpos; ++i) {
      labelBytes[i] = data.get(cpos + i);
    }
    return new String(labelBytes);
  }

  /**
   * Returns the first index at or after cpos that is not a space or tab, or the buffer limit.
   */
  private static int skipBlanks(ByteBuffer data, int cpos) {
    int res = cpos;
    int limit = data.limit();
    while (res < limit) {
      byte ch = data.get(res);
      if (ch != ' ' && ch != '\t') {
        break;
      }
      ++res;
    }
    return res;
  }

  /**
   * Returns the first position at or after cpos whose byte is in subset, or -1 if there is none.
   */
  private static int indexOfAny(ByteBuffer data, int cpos, byte...subset) {
    int limit = data.limit();
    while (cpos < limit) {
      byte ch = data.get(cpos);
      for (byte b : subset) {
        if (ch == b) {
          return cpos;
        }
      }
      ++cpos;
    }
    return -1;
  }

  /**
   * Returns the offset just past the line terminator. For "ab\r\ncd" with offset 0 it returns 4,
   * and a lone CR or LF gives p+1. An unterminated last line ends at the limit. -1 is returned
   * only when offset is already at the limit.
   */
  private static int findLineEnd(ByteBuffer data, int offset) {
    int limit = data.limit();
    byte ch1;
    byte ch2;
    int p = offset;
    while (p < limit) {
      ch1 = data.get(p);
      if (ch1 == 13) {
        if (p + 1 < limit && (ch2 = data.get(p + 1)) == 10) {
          return p + 2;
        }
        return p + 1;
      }
      if (ch1 == 10) {
        return p +1;
      }
      p++;
    }
    return offset == data.limit() ? -1 : data.limit();
  }

  /**
   * True when the bytes at target begin with any one of the given markers.
   */
  private static boolean matchesAny(ByteBuffer data, int target, byte[] ... marks) {

    for (byte[] mark : marks) {
      int i;
      for (i = 0; i < mark.length; ++i) {
        if (data.get(target + i) != mark[i]) {
          break;
        }
      }
      if (i == mark.length) {
        return true;
      }
    }
    return false;
  }

  /**
   * pageFrom and pageTo are zero-based, inclusive indexes into pages. For example, 2 to 4 writes
   * "%%Pages: 3 0" followed by list entries 2, 3 and 4, which get ordinals 1, 2 and 3.
   */
  public void writePageRange(int pageFrom, int pageTo, File outputFile) {
    FileInputStream fis = null;
    FileOutputStream fos = null;

    try {
      fis = new FileInputStream(file);
      fos = new FileOutputStream(outputFile);
      FileChannel ic = fis.getChannel();
      FileChannel oc = fos.getChannel();
      ic.transferTo(0, pagesStart, oc);
      oc.write(ByteBuffer.wrap(toAsciiBytes("%%Pages: " + (pageTo - pageFrom + 1) + " 0\n")));

      PsPage fromPage = pages.get(0);
      // Copies everything between the header line and the first parsed page, whatever pageFrom is,
      // so the prolog and setup appear in every output.
      ic.transferTo(pagesLineEnd, fromPage.startOffset - pagesLineEnd, oc);
      for (int i = pageFrom, count = 1; i <= pageTo; ++i, ++count) {
        PsPage page = pages.get(i);
        // Each page keeps its label, but its ordinal is renumbered from 1 within the output.
        oc.write(ByteBuffer.wrap(toAsciiBytes("%%Page: " + page.label + " " + count + "\n")));
        ic.transferTo(page.bodyOffset, page.endOffset - page.bodyOffset, oc);
      }
      if (trailerStart != -1) { // Write trailer if any
        // The trailer is copied from its start to the end of the file.
        ic.transferTo(trailerStart, file.length() - trailerStart, oc);
      }
    } catch (IOException e) {
        throw sneakyThrow(e);
    } finally {
      try {
        if (fis != null) {
          fis.close();
        }
        if (fos != null) {
          fos.close();
        }
      } catch (IOException e) {
        throw sneakyThrow(e);
      }
    }
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    // The type argument is erased, so the cast does no check and the original throwable is thrown
    // as it is. The RuntimeException return type only lets callers write throw sneakyThrow(e).
    throw (T) t;
  }
}
