package com.zalrorel.message;

import static org.junit.jupiter.api.Assertions.*;

import com.zalrorel.message.auth.Credentials;
import com.zalrorel.message.auth.LoginStatus;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The gateway's archive listener as Message.main starts it, met by a viewer on loopback. */
class RemoteArchiveTest {

  @TempDir
  Path dir;

  @Test
  void viewerGetsTheJarsLogsInAndListsTheArchive() throws Exception {
    File in = folder("in"), archive = folder("archive");
    entry(archive, "1_1_2_2_17.12.2026_1_v11");
    entry(archive, "3_3_2_2_17.12.2026_2_v11");
    new KeyStoreFile(new File(in, "KeyStore.jks"), "pw".toCharArray()).save();
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    Properties p = new Properties();
    p.setProperty("senderID.0", "1_1");
    p.setProperty("spooldir.0", folder("spool").getPath());
    p.setProperty("useArchive.0", "true");
    p.setProperty("companyPaper.0", "");
    p.setProperty("watermarkPaper.0", "");
    p.setProperty("receiverID", "2_2");
    p.setProperty("gateway.1.ID", "1");
    p.setProperty("gateway.1.url", "http://127.0.0.1:1/");
    p.setProperty("pdf2psCommand", "pdf2ps");
    p.setProperty("logPath", folder("logs").getPath());
    p.setProperty("archivePath", archive.getPath());
    p.setProperty("port", "" + port);
    p.setProperty("allowedIP.0", "10.0.0.0/8");
    p.setProperty("allowedSenders.0", "");
    try (OutputStream out = new FileOutputStream(new File(in, "ftp.properties"))) {
      p.store(out, null);
    }
    System.setProperty("message.input.folder", in.getPath());
    Message.main(new String[] {"--storepass", "pw"});
    MessageConfig config = Message.getInstance().getSettings().getArchive();

    try (Socket outsider = new Socket(InetAddress.getLoopbackAddress(), port)) {
      assertThrows(EOFException.class, () -> new ObjectInputStream(outsider.getInputStream()));
    }

    config.getAllowedIPs().add(new IpNetmask("127.0.0.1", "32"));
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
      ObjectInputStream input = new ObjectInputStream(socket.getInputStream());
      ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
      Map<String, byte[]> jars = receiveJars(input, output);
      assertTrue(holds(jars.get("message.jar"), "com/zalrorel/message/client/RemoteArchiveLauncher.class"));
      assertTrue(holds(jars.get("launchers.jar"), "com/zalrorel/message/client/DlgProxy.class"));
      assertTrue(holds(jars.get("jai_codec.jar"), "com/sun/media/jai/codec/ImageDecoder.class"));
      assertFalse(((LoginStatus) input.readObject()).isFailed());
      assertEquals(2, new RemoteArchiveProxy(input, output).listEntries().size());
    }
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
      ObjectInputStream input = new ObjectInputStream(socket.getInputStream());
      ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
      input.readObject();
      output.writeObject(new HashMap<>(Map.of("message.jar", new BigDecimal(1))));
      output.flush();
      assertThrows(IOException.class, input::readObject, "a class outside the protocol closes the connection");
    }

    SenderInfo user = new SenderInfo();
    user.password = "secret";
    user.senders = Set.of("1_1");
    config.getRemoteUsers().put("alice", user);
    config.setAllowRemoteByUser(true);
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
      ObjectInputStream input = new ObjectInputStream(socket.getInputStream());
      ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
      receiveJars(input, output);
      assertTrue(((LoginStatus) input.readObject()).isFailed());
      output.writeObject(new Credentials("alice", "wrong"));
      output.flush();
      assertTrue(((LoginStatus) input.readObject()).isFailed());
      output.writeObject(new Credentials("alice", "secret"));
      output.flush();
      assertFalse(((LoginStatus) input.readObject()).isFailed());
      List<ArchiveEntry> entries = new RemoteArchiveProxy(input, output).listEntries();
      assertEquals(1, entries.size());
      assertEquals("1_1", entries.get(0).senderKey);
    }
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
      ObjectInputStream input = new ObjectInputStream(socket.getInputStream());
      ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
      receiveJars(input, output);
      for (int i = 0; i < 3; i++) {
        assertTrue(((LoginStatus) input.readObject()).isFailed());
        output.writeObject(new Credentials("alice", "wrong"));
        output.flush();
      }
      assertThrows(IOException.class, input::readObject, "the third failed login closes the connection");
    }
  }

  /** The viewer's side of the version exchange: echo the announced jars, receive them. */
  @SuppressWarnings("unchecked")
  private static Map<String, byte[]> receiveJars(ObjectInputStream input, ObjectOutputStream output) throws Exception {
    output.writeObject(input.readObject());
    output.flush();
    return (Map<String, byte[]>) input.readObject();
  }

  private static boolean holds(byte[] jar, String name) throws Exception {
    try (JarInputStream stream = new JarInputStream(new ByteArrayInputStream(jar))) {
      for (JarEntry e = stream.getNextJarEntry(); e != null; e = stream.getNextJarEntry())
        if (e.getName().equals(name))
          return true;
    }
    return false;
  }

  private File folder(String name) {
    File f = dir.resolve(name).toFile();
    f.mkdir();
    return f;
  }

  @Test
  void anAllowAllRuleLetsAnyAddressInAndIsSavedAsGiven() throws Exception {
    Properties p = new Properties();
    p.setProperty("allowedIP.0", "0.0.0.0/0");
    p.setProperty("allowedSenders.0", "");
    MessageConfig config = new MessageConfig();
    config.load(p);

    assertTrue(config.getAllowedIPs().get(0).matches(InetAddress.getByName("192.168.1.20")));
    Properties saved = new Properties();
    config.store(saved);
    assertEquals("0.0.0.0/0", saved.getProperty("allowedIP.0"));
  }

  private static void entry(File archive, String name) throws Exception {
    Properties manifest = new Properties();
    manifest.setProperty("ReceiverId", "2_2");
    manifest.setProperty("UploadTime", "17.12.26 06:58");
    try (OutputStream out = new FileOutputStream(new File(archive, name + ".manifest"))) {
      manifest.store(out, null);
    }
  }
}
