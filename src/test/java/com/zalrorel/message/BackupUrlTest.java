package com.zalrorel.message;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A gateway's backup URL (gateway.N.backupUrl, as the older MessageUploader read it) takes over when its URL does not answer. */
class BackupUrlTest {

  @TempDir
  Path dir;

  @Test
  void aRequestTheGatewayUrlRefusesGoesToTheBackupUrlKeptInTheSettings() throws Exception {
    File gatewayFolder = new File(dir.toFile(), "gateway");
    int port = freePort();
    gateway.GatewayServer.main(new String[] {"" + port, gatewayFolder.getPath()});
    Properties p = new Properties();
    p.setProperty("senderID.0", "1_1");
    p.setProperty("gateway.1.ID", "1");
    p.setProperty("gateway.1.url", "http://127.0.0.1:" + freePort() + "/");
    p.setProperty("gateway.1.backupUrl", "http://127.0.0.1:" + port + "/");
    File file = new File(dir.toFile(), "ftp.properties");
    try (OutputStream out = new FileOutputStream(file)) {
      p.store(out, null);
    }
    AppConfig loaded = new AppConfig();
    loaded.load(file);
    loaded.save(file);
    AppConfig config = new AppConfig();
    config.load(file);

    new PageUploader(config, "1_1", "1").sendArchiveRequest("<status/>".getBytes());

    assertEquals("<status/>", Files.readString(new File(gatewayFolder, "1_1/StatusRequest.xml").toPath()));
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
