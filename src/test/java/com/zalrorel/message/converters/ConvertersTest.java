package com.zalrorel.message.converters;

import static org.junit.jupiter.api.Assertions.*;

import com.zalrorel.message.AppConfig;
import com.zalrorel.message.HtmlPrintSettings;
import com.zalrorel.message.converters.pcl.FontCache;
import com.zalrorel.message.converters.pcl.PclPdfConverter;
import com.zalrorel.message.converters.pcl.TextPrinterConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The converters that turn text, HTML, PCL and PDF into PostScript. Text and HTML print through the
 * CUPS queue GenericPostScriptPrinter (.ci/run), PCL and PDF go through pdf2ps.
 */
class ConvertersTest {

  static final String PCL = "\u001bE\u001b&l0O\u001b(8U\u001b(s0p10h12v0s0b3T" + "page one \u00e9\r\n\f"
      + "\u001b(0N" + "page two \u00e9\r\n\u001bE";

  @TempDir
  Path dir;

  @Test
  void textIsSplitIntoInvoicesAtTheDocumentDelimiterAndIntoPagesAtThePageDelimiter() throws Exception {
    AppConfig config = config("invoiceDelimiter", "END OF INVOICE", "pageDelimiter", "<0c>", "pageDelimiterMode", "1");
    File source = write("in_inv.txt", "A page 1\fA page 2\nEND OF INVOICE\nB page 1\n");
    ConvertedFiles converted = new ConvertedFiles();

    new TxtToPsConverter(new ConvertedFiles(), new HashSet<>(), null).convertFile(source, converted, request(config, ".txt"));

    assertEquals(2, pages(file("out_inv.0.ps")));
    assertEquals(1, pages(file("out_inv.1.ps")));
    assertEquals("in_inv.txt", converted.getName("out_inv.1.ps"));
    assertFalse(source.exists(), "the source is deleted outside preview");
  }

  @Test
  void textPagesByLineCount() throws Exception {
    AppConfig config = config("pageDelimiterMode", "2", "pageDelimiterByLines", "3");
    File source = write("in_lines.txt", "1\n2\n3\n4\n5\n6\n7\n");

    new TxtToPsConverter(new ConvertedFiles(), new HashSet<>(), null).convertFile(source, new ConvertedFiles(), request(config, ".txt"));

    assertEquals(3, pages(file("out_lines.0.ps")));
  }

  @Test
  void landscapeTextSplitsPagesAtAHexCodedDelimiterAndKeepsOneDocumentWithoutADocumentDelimiter() throws Exception {
    AppConfig config = config("orientation", "LANDSCAPE", "pageDelimiter", "<24>", "pageDelimiterMode", "1");
    File source = write("in_land.txt", "one null two$three\n");

    new TxtToPsConverter(new ConvertedFiles(), new HashSet<>(), null).convertFile(source, new ConvertedFiles(), request(config, ".txt"));

    assertEquals(2, pages(file("out_land.0.ps")));
    assertFalse(file("out_land.1.ps").exists());
  }

  @Test
  void htmlIsPagedByItsLength() throws Exception {
    HtmlPrintSettings settings = new HtmlPrintSettings();
    settings.setFont("Serif");
    settings.setFontSize(12);
    settings.setPaperFormat("ISO_A4");
    settings.setOrientation("PORTRAIT");
    StringBuilder html = new StringBuilder("<html><body><h1>Report</h1>");
    for (int i = 0; i < 120; i++)
      html.append("<p>Paragraph ").append(i).append(" of the report.</p>");
    File longPs = file("long.ps");
    File shortPs = file("short.ps");

    HtmlPrinter.getInstance().printHtml(html.append("</body></html>").toString().getBytes(), longPs, settings);
    HtmlPrinter.getInstance().printHtml("<html><body><p>One page</p></body></html>".getBytes(), shortPs, settings);

    assertTrue(pages(longPs) >= 3, "long document takes several pages");
    assertEquals(1, pages(shortPs), "the next document starts at its top again");
  }

  @Test
  void pclTextKeepsPageBreaksAndDecodesBySymbolSet() throws Exception {
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    OutputStreamWriter out = new OutputStreamWriter(text, StandardCharsets.UTF_8);

    new TextPrinterConverter("8U", false, out).process(pcl());
    out.flush();

    String[] pages = text.toString("UTF-8").split("\f");
    assertEquals(2, pages.length);
    assertEquals("page one \u00d5", pages[0].trim(), "byte E9 is O tilde in Roman-8");
    assertEquals("page two \u00e9", pages[1].trim(), "ESC(0N selects ISO 8859-1");

    text.reset();
    new TextPrinterConverter("0N", false, out).process(new PushbackInputStream(new ByteArrayInputStream("end\r".getBytes(StandardCharsets.ISO_8859_1)), 10));
    out.flush();
    assertEquals("end", text.toString("UTF-8").trim(), "a file that ends in a carriage return");
  }

  @Test
  void pclBecomesPdfWithNamedGlyphsAndThenPostScript() throws Exception {
    AppConfig config = config("pdf2psCommand", "pdf2ps", "font.0", "Courier", "font.0.0", "/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf");
    FontCache.registerFonts(config.getPclSettings().fonts);
    PclPdfConverter pdf = new PclPdfConverter("8U", false);
    pdf.process(pcl());
    File pdfFile = file("pcl.pdf");
    pdf.writePdf(pdfFile.getPath());
    String written = new String(Files.readAllBytes(pdfFile.toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(written.contains("(page) Tj"));
    assertTrue(written.contains("/A/B/C/D") && written.contains("/Otilde"), "the encoding names glyphs from the Adobe glyph list");

    File ps = file("pcl.ps");
    assertTrue(new PclToPsConverter(new HashSet<>(), null).convertToTarget(write("letter.pcl", PCL), ps, config));
    assertEquals(2, pages(ps));
  }

  @Test
  void pdfIsConvertedUnderTheOutputNameAndTheSourceRemoved() throws Exception {
    AppConfig config = config("pdf2psCommand", "pdf2ps");
    PclPdfConverter pdf = new PclPdfConverter("8U", false);
    pdf.process(pcl());
    File source = file("in_doc.pdf");
    pdf.writePdf(source.getPath());
    ConvertedFiles converted = new ConvertedFiles();

    new PdfToPsConverter(null).convertFile(source, converted, request(config, ".pdf"));

    assertEquals(2, pages(file("out_doc.ps")));
    assertEquals("in_doc.pdf", converted.getName("out_doc.ps"));
    assertFalse(source.exists());
  }

  /** Text settings a user would save; the rest as loaded from the keys given. */
  AppConfig config(String... keyValues) throws Exception {
    Properties p = new Properties();
    p.setProperty("useText", "true");
    p.setProperty("font", "Monospaced");
    p.setProperty("fontSize", "10");
    for (int i = 0; i < keyValues.length; i += 2)
      p.setProperty(keyValues[i], keyValues[i + 1]);
    File file = file("ftp.properties");
    try (OutputStream out = new FileOutputStream(file)) {
      p.store(out, null);
    }
    AppConfig config = new AppConfig();
    config.load(file);
    return config;
  }

  static ConversionRequest request(AppConfig config, String inputSuffix) {
    ConversionRequest request = new ConversionRequest(config);
    request.inputPrefix = "in_";
    request.inputSuffix = inputSuffix;
    request.outputPrefix = "out_";
    request.outputSuffix = ".ps";
    return request;
  }

  static PushbackInputStream pcl() {
    return new PushbackInputStream(new ByteArrayInputStream(PCL.getBytes(StandardCharsets.ISO_8859_1)), 10);
  }

  File write(String name, String content) throws Exception {
    return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.ISO_8859_1)).toFile();
  }

  File file(String name) {
    return dir.resolve(name).toFile();
  }

  /** The pages of a PostScript file, by its DSC page comments. */
  static int pages(File ps) throws Exception {
    Matcher m = Pattern.compile("^%%Page: ", Pattern.MULTILINE).matcher(new String(Files.readAllBytes(ps.toPath()), StandardCharsets.ISO_8859_1));
    int pages = 0;
    while (m.find())
      pages++;
    return pages;
  }
}
