package com.zalrorel.message;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JTextPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Run (Message.processAll) against the gateway stand-in, which decrypts and verifies each upload. */
class GatewayUploadTest {

  @TempDir
  static Path dir;
  static File in, spool, archive, gatewayFolder;
  static Message message;

  @BeforeAll
  static void startGatewayAndProgram() throws Exception {
    in = folder("in");
    spool = folder("spool");
    archive = folder("archive");
    gatewayFolder = new File(dir.toFile(), "gateway");
    int port = freePort();
    gateway.GatewayServer.main(new String[] {"" + port, gatewayFolder.getPath()});
    new KeyStoreFile(new File(in, "KeyStore.jks"), "pw".toCharArray()).save();
    Properties p = new Properties();
    p.setProperty("senderID.0", "1_1");
    p.setProperty("spooldir.0", spool.getPath());
    p.setProperty("useArchive.0", "true");
    p.setProperty("receiverID", "2_2");
    p.setProperty("logPath", folder("logs").getPath());
    p.setProperty("archivePath", archive.getPath());
    p.setProperty("port", "" + freePort());
    p.setProperty("runEvery", "false");
    p.setProperty("pdf2psCommand", "pdf2ps");
    p.setProperty("gateway.1.ID", "1");
    p.setProperty("gateway.1.url", "http://127.0.0.1:" + port + "/");
    p.setProperty("gateway.2.ID", "0");
    p.setProperty("gateway.2.url", "http://127.0.0.1:" + freePort() + "/");
    try (OutputStream out = new FileOutputStream(new File(in, "ftp.properties"))) {
      p.store(out, null);
    }
    System.setProperty("message.input.folder", in.getPath());
    Message.main(new String[] {"--storepass", "pw"});
    message = Message.getInstance();
  }

  @Test
  void runUploadsPostScriptPdfAndAscEncryptedSignedAndArchived() throws Exception {
    Files.writeString(new File(spool, "1_invoice.ps").toPath(), postScript(2));
    File threePages = new File(dir.toFile(), "three.ps");
    Files.writeString(threePages.toPath(), postScript(3));
    assertEquals(0, new ProcessBuilder("ps2pdf", threePages.getPath(), new File(spool, "1_doc.pdf").getPath()).start().waitFor());
    Files.writeString(new File(spool, "1_text.asc").toPath(), "ASC invoice\r\n");

    File received1 = new File(gatewayFolder, "1_1");
    Set<String> before = received1.exists() ? Set.of(received1.list()) : Set.of();
    String log = gatewayLog();
    int first = message.getSettings().getSenders().get(0).nextDocumentId;

    message.processAll(false);

    // the stand-in writes what it decrypted to gateway/<sender>/<name>/ and logs the signature check
    TreeMap<String, String> received = new TreeMap<>();
    for (File doc : received1.listFiles(f -> f.isDirectory() && !before.contains(f.getName()))) {
      Properties manifest = new Properties();
      try (FileInputStream is = new FileInputStream(new File(doc, "Manifest"))) {
        manifest.load(is);
      }
      File tiff = new File(doc, doc.getName() + "_1.tiff");
      received.put(manifest.getProperty("Source"), tiff.exists() ? pages(tiff) + " pages"
          : Files.readString(new File(doc, doc.getName()).toPath()));
      assertTrue(new File(archive, doc.getName() + ".zip").exists() && new File(archive, doc.getName() + ".manifest").exists());
    }
    assertEquals("{ASC=ASC invoice\r\n, PDF=3 pages, PS=2 pages}", received.toString());
    log = gatewayLog().substring(log.length());
    assertEquals(3, log.split("signatures ok").length - 1, log);
    assertFalse(log.contains("FAILED"), log);
    for (int n = first; n < first + 3; n++)
      assertTrue(message.getArchiveDatabase().hasEntry("1_1", n), "archive entry " + n);
    assertEquals(0, spool.list((folder, name) -> name.startsWith("1_")).length);

    // the document counter and the exchanged gateway are saved for the next start
    AppConfig saved = new AppConfig();
    saved.load(new File(in, "ftp.properties"));
    assertEquals(first + 3, saved.getSenders().get(0).nextDocumentId);
    assertEquals(Set.of("1"), saved.getSenders().get(0).exchangedGateways);
  }

  @Test
  void aGatewayWhereNothingListensIsLoggedAndTheNextFileStillGoes() throws Exception {
    File dead = new File(spool, "0_first.ps"), next = new File(spool, "1_next.ps");
    Files.writeString(dead.toPath(), postScript(1));
    Files.writeString(next.toPath(), postScript(1));

    message.processAll(false);

    assertTrue(dead.exists(), "kept for a later run");
    assertFalse(next.exists(), "uploaded");
    Field pane = MessageMainFrame.class.getDeclaredField("logPane");
    pane.setAccessible(true);
    assertTrue(((JTextPane) pane.get(message.frame)).getText()
        .contains(MessageFormat.format(Message.bundle.getString("The_key_of_gateway"), "0", dead.getName())));
  }

  private static String postScript(int pages) {
    StringBuilder ps = new StringBuilder("%!PS-Adobe-3.0\n%%Pages: " + pages + "\n%%EndComments\n");
    for (int i = 1; i <= pages; i++)
      ps.append("%%Page: " + i + " " + i + "\n/Helvetica findfont 24 scalefont setfont 72 700 moveto (Page " + i + ") show showpage\n");
    return ps.append("%%EOF\n").toString();
  }

  private static String gatewayLog() throws Exception {
    File log = new File(gatewayFolder, "gateway.log");
    return log.exists() ? Files.readString(log.toPath()) : "";
  }

  private static int pages(File tiff) throws Exception {
    try (ImageInputStream iis = ImageIO.createImageInputStream(tiff)) {
      ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
      reader.setInput(iis);
      return reader.getNumImages(true);
    }
  }

  private static File folder(String name) {
    File folder = new File(dir.toFile(), name);
    folder.mkdirs();
    return folder;
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
