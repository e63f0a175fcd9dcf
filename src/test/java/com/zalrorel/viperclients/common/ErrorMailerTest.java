package com.zalrorel.viperclients.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ErrorMailerTest {

  @Test
  void mailsTenErrorsADayAndStopsRepeatingTheSameOne() throws Exception {
    ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    List<String> mails = new CopyOnWriteArrayList<>();
    Thread receiver = new Thread(() -> receive(server, mails));
    receiver.setDaemon(true);
    receiver.start();
    // the mailer takes the SMTP port from the JVM's mail properties
    System.setProperty("mail.smtp.port", String.valueOf(server.getLocalPort()));
    MailSettings settings = new MailSettings();
    settings.setSendToAdmin(true);
    settings.setMailAddress("admin@localhost");
    settings.setMailServer("127.0.0.1");

    ErrorMailer mailer = new ErrorMailer("Message error");
    for (int i = 0; i < 4; i++) {
      mailer.sendMessage(settings, "same error");
    }
    for (int i = 0; i < 8; i++) {
      mailer.sendMessage(settings, "error " + i);
    }
    assertEquals(10, mails.size(), "3 of the repeated error, then 7 until the daily limit");
    assertTrue(mails.get(2).contains("There will be no more notifications on this error"));
    assertTrue(mails.get(9).contains("error 6"));
    server.close();
  }

  /** A minimal SMTP receiver: accepts every command and keeps the text of each message. */
  private static void receive(ServerSocket server, List<String> mails) {
    while (true) {
      try (Socket socket = server.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        OutputStream out = socket.getOutputStream();
        out.write("220 test\r\n".getBytes());
        StringBuilder data = null;
        for (String line; (line = in.readLine()) != null; ) {
          if (data != null && !line.equals(".")) {
            data.append(line).append('\n');
            continue;
          }
          if (data != null) {
            mails.add(data.toString());
            data = null;
          }
          boolean isData = line.startsWith("DATA");
          out.write((isData ? "354 go on\r\n" : line.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n").getBytes());
          if (isData) {
            data = new StringBuilder();
          }
        }
      } catch (IOException e) {
        return;
      }
    }
  }
}
