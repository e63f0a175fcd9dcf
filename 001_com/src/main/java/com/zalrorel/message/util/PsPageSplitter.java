/*
 * Splits a DSC-style PostScript file into page ranges without interpreting it. The constructor
 * parses the whole file once and records byte offsets for the first top-level %%Pages comment,
 * each %%Page section and the trailer. writeRange then rebuilds a smaller document from those
 * offsets: the header, a rewritten %%Pages line, the setup before the first page, the chosen pages
 * with renumbered %%Page lines, and the trailer. Comments inside %%BeginDocument, %%BeginBinary
 * and %%BeginFile blocks are ignored. The offsets are fixed after construction, so writeRange can
 * be called repeatedly.
 */
package com.zalrorel.message.util;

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
     * Start of the %%Pages line; pagesEnd is just past its line ending. Both stay -1 until found,
     * and parse fails if pagesOffset is still -1.
     */
    private int pagesOffset = -1;
    private int pagesEnd = -1;
    /**
     * Start of the top-level %%Trailer or %%EOF line that ended parsing, or -1 when the file has
     * neither.
     */
    private int trailerOffset = -1;
    private List<Page> pages = new ArrayList<Page>();

    private final static byte[] COMMENT_PREFIX = asciiBytes("%%");
    private final static byte[] PAGES_MARKER = asciiBytes("%%Pages:");
    private final static byte[] PAGE_MARKER = asciiBytes("%%Page:");
    private final static byte[] TRAILER_MARKER = asciiBytes("%%Trailer");
    private final static byte[] EOF_MARKER = asciiBytes("%%EOF");

    private final static byte[] BEGIN_DOCUMENT_MARKER = asciiBytes("%%BeginDocument");
    private final static byte[] BEGIN_BINARY_MARKER = asciiBytes("%%BeginBinary");
    private final static byte[] BEGIN_FILE_MARKER = asciiBytes("%%BeginFile");

    private final static byte[] END_DOCUMENT_MARKER = asciiBytes("%%EndDocument");
    private final static byte[] END_BINARY_MARKER = asciiBytes("%%EndBinary");
    private final static byte[] END_FILE_MARKER = asciiBytes("%%EndFile");

    /**
     * Byte offsets of one page. start is its %%Page line, contentStart is just past that line, and
     * end is the start of the next %%Page, the trailer or the file length.
     */
    private static class Page {
        String label;
        int start;
        int contentStart;
        int end;
    }

    public PsPageSplitter(File psFile) throws IOException, PsException {
        this.file = psFile;
        parse();
    }

    /**
     * Walks the file one line at a time with findLineEnd, so pos always sits at a line start; only
     * lines beginning with %% are inspected.
     */
    private void parse() throws IOException, PsException {
        // Taken from the file before reading; it becomes the end of the last page when no trailer
        // is found.
        int length = (int) file.length();

        ByteBuffer buf = ByteBuffer.wrap(FileUtils.readFileBytes(file));

        int pos = 0;
        int nextPos;

        int commentNesting = 0;

        Page currentPage = null;

        while((nextPos = findLineEnd(buf, pos)) != -1) {
            if(matchesAny(buf, pos, COMMENT_PREFIX)) {
                // Only the first %%Pages at nesting depth 0 is recorded.
                if(matchesAny(buf, pos, PAGES_MARKER) && commentNesting == 0 && pagesOffset == -1) {
                    pagesOffset = pos;
                    pagesEnd = nextPos;
                } else if(matchesAny(buf, pos, PAGE_MARKER) && commentNesting == 0) {
                    // A new %%Page closes the previous page, whose end is this line's start.
                    if(currentPage != null) {
                        currentPage.end = pos;
                        pages.add(currentPage);
                    }

                    currentPage = new Page();
                    currentPage.label = readLabel(buf, pos);
                    currentPage.start = pos;
                    currentPage.contentStart = nextPos;
                } else if(matchesAny(buf, pos, BEGIN_BINARY_MARKER, BEGIN_DOCUMENT_MARKER, BEGIN_FILE_MARKER)) {
                    // commentNesting counts open embedded blocks; %%Page, %%Pages and trailer
                    // markers count only at depth 0.
                    commentNesting++;
                } else if(matchesAny(buf, pos, END_BINARY_MARKER, END_DOCUMENT_MARKER, END_FILE_MARKER)) {
                    commentNesting--;
                } else if(matchesAny(buf, pos, TRAILER_MARKER, EOF_MARKER) && commentNesting == 0) {
                    if(currentPage != null) {
                        currentPage.end = pos;
                        pages.add(currentPage);
                    }
                    trailerOffset = pos;
                    break;
                }
            }

            pos = nextPos;
        }

        // Without a trailer the last page runs to the end of the file.
        if(trailerOffset == -1 && currentPage != null) {
            currentPage.end = length;
            pages.add(currentPage);
        }

        if(pagesOffset == -1) {
            throw new PsException("Missing %%Pages comment");
        }

        if(pages.isEmpty()) {
            throw new PsException("Missing %%Page comment");
        }
    }

    private static String readLabel(ByteBuffer buf, int start) {
        int pos = start + PAGE_MARKER.length;
        pos = skipBlanks(buf, pos);

        int end;

        if(buf.get(pos) == '(') {
            end = indexOfAny(buf, pos, new byte[]{}) + 1;
        } else {
            end = indexOfAny(buf, pos, new byte[]{});
        }

        byte[] label = new byte[end - pos];

        for(int i = 0; i < end - pos; i++) {
            label[i] = buf.get(pos + i);
        }

        return new String(label);
    }

    /**
     * Returns the first position at or after pos that is not a space or tab, or the limit when the
     * rest is blank.
     */
    private static int skipBlanks(ByteBuffer buf, int pos) {
        int limit = buf.limit();
        for(; pos < limit; pos++) {
            byte ch = buf.get(pos);
            if(ch != ' ' && ch != '\t') {
                break;
            }
        }

        return pos;
    }

    /**
     * Returns the first position at or after pos whose byte equals any of the given values, or -1
     * when none does before the limit.
     */
    private static int indexOfAny(ByteBuffer buf, int pos, byte... any) {
        int limit = buf.limit();
        for(; pos < limit; pos++) {
            byte ch = buf.get(pos);

            for(byte val : any) {
                if(ch == val) {
                    return pos;
                }
            }
        }

        return -1;
    }

    /**
     * Returns the index just past the line ending at or after pos, treating CRLF, CR and LF alike.
     * Example for "ab\r\ncd": from 0 it returns 4, and from 4 it returns 6, because the
     * unterminated last line ends at the limit. From 6 it returns -1, which ends the parse loop.
     */
    private static int findLineEnd(ByteBuffer buf, int pos) {
        int limit = buf.limit();
        for(int i = pos; i < limit; i++) {
            byte ch = buf.get(i);

            if(ch == '\r') {
                return i + 1 < limit && buf.get(i + 1) == '\n'? i + 2 : i + 1;
            } else if(ch == '\n') {
                return i + 1;
            }
        }

        return pos == buf.limit() ? -1 : buf.limit();
    }

    /**
     * Prefix test: true when the bytes at pos begin with any of the given markers, checked in the
     * order given.
     */
    private static boolean matchesAny(ByteBuffer buf, int pos, byte[]... bodies) {
        for(byte[] body : bodies) {
            int i;
            for(i = 0; i < body.length && buf.get(pos + i) == body[i]; i++);

            if(i == body.length) {
                return true;
            }
        }

        return false;
    }

    /**
     * fromPage and toPage are zero-based, inclusive indexes into the parsed pages; an index past
     * the last page makes pages.get throw IndexOutOfBoundsException. Example: writeRange(2, 4, f)
     * writes "%%Pages: 3 0" followed by source pages 3 to 5, numbered 1, 2 and 3.
     */
    public void writeRange(int fromPage, int toPage, File outFile) throws IOException {
        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            in = new FileInputStream(file);
            out = new FileOutputStream(outFile);

            FileChannel inCh = in.getChannel();
            FileChannel outCh = out.getChannel();

            // copy all comments up to %%Pages command
            inCh.transferTo(0, pagesOffset, outCh);

            // write new %%Pages command
            outCh.write(ByteBuffer.wrap(asciiBytes("%%Pages: " + (toPage - fromPage + 1) + " 0\n")));

            // copy the globals coming after %%Pages comment and before the first %%Page comment
            Page firstPage = pages.get(0);
            inCh.transferTo(pagesEnd, firstPage.start - pagesEnd, outCh);

            // i indexes source pages while pageNo counts output pages from 1, so each label is
            // kept but the ordinal restarts.
            for(int i = fromPage, pageNo = 1; i <= toPage; i++, pageNo++) {
                Page page = pages.get(i);

                // Write updated %%Page comment
                outCh.write(ByteBuffer.wrap(asciiBytes("%%Page: " + page.label + " " + pageNo + "\n")));

                // Copy the page itself
                inCh.transferTo(page.contentStart, page.end - page.contentStart, outCh);
            }

            // copy everything coming after the last %%Page including the trailer comments, and EOF
            if(trailerOffset != -1) {
                // Copies from the %%Trailer or %%EOF line through the end of the file.
                inCh.transferTo(trailerOffset, file.length() - trailerOffset, outCh);
            }
        } finally {
            // Closing the streams also closes the channels taken from them.
            if(in != null) {
                in.close();
            }

            if(out != null) {
                out.close();
            }
        }
    }

    private static byte[] asciiBytes(String str) {
        try {
            return str.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // will never happen
            return null;
        }
    }

    /**
     * Splits the sample file into single-page outputs for source pages 0 to 7 and prints the
     * elapsed milliseconds; with fewer than eight pages writeRange throws.
     */
    public static void main(String[] args) throws IOException, PsException {
        long start = System.currentTimeMillis();
        PsPageSplitter splitter = new PsPageSplitter(new File("C:\\Program Files\\Sample Vendor\\Sample Suite\\Invoices\\853.ps"));

        for(int i = 0; i < 8; i++) {
            splitter.writeRange(i, i, new File("D:\\output-" + i + ""));
        }
        System.out.println("It took " + (System.currentTimeMillis() - start));
    }
}
