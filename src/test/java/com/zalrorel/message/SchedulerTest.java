package com.zalrorel.message;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchedulerTest {

  @TempDir
  Path dir;

  @Test
  void runsEveryPollIntervalAndAtTheDailyTimeButNotInPreview() {
    AppConfig config = new AppConfig();
    PollSettings poll = config.getPoll();
    poll.setRunEvery(true);
    poll.setPollInterval(60000);
    long now = new GregorianCalendar(2026, 0, 5, 11, 59, 50).getTimeInMillis();
    assertTrue(Message.isRunDue(config, now - 46000, now), "interval passed (15 s early)");
    assertFalse(Message.isRunDue(config, now - 44000, now));

    poll.setRunEvery(false);
    poll.setRunAt(true);
    poll.setRunAtMinutes(12 * 60);
    assertTrue(Message.isRunDue(config, now, now), "10 s before 12:00");
    assertFalse(Message.isRunDue(config, now, now - 10000), "20 s before 12:00");
    assertFalse(Message.isRunDue(config, now, now + 40000), "past 12:00 the next run is tomorrow");

    config.getPrintSettings().onlyPreview = true;
    assertFalse(Message.isRunDue(config, now, now), "text preview");
    config.getPrintSettings().onlyPreview = false;
    config.getHtmlSettings().setOnlyPreview(true);
    assertFalse(Message.isRunDue(config, now, now), "HTML preview");
    config.getHtmlSettings().setOnlyPreview(false);
    config.getPclSettings().onlyPreview = true;
    assertFalse(Message.isRunDue(config, now, now), "PCL preview");
  }

  @Test
  void expiredOwnCertificateIsRenewedAndExchangedAgain() throws Exception {
    Security.addProvider(new BouncyCastleProvider());
    char[] password = "secret".toCharArray();
    KeyStoreFile keyStore = new KeyStoreFile(dir.resolve("KeyStore.jks").toFile(), password);
    KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
    generator.setSerialNumber(BigInteger.valueOf(7));
    generator.setIssuerDN(new X500Principal("CN=1_1"));
    generator.setSubjectDN(new X500Principal("CN=1_1"));
    generator.setNotBefore(new Date(System.currentTimeMillis() - 3 * 86400000L));
    generator.setNotAfter(new Date(System.currentTimeMillis() - 86400000L));
    generator.setPublicKey(keyPair.getPublic());
    generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
    X509Certificate expired = generator.generate(keyPair.getPrivate(), "BC");
    keyStore.getKeyStore().setKeyEntry("ownKey", keyPair.getPrivate(), password, new Certificate[]{expired});
    keyStore.save();

    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    File gatewayFolder = dir.resolve("gateway").toFile();
    gateway.GatewayServer.main(new String[]{String.valueOf(port), gatewayFolder.getPath()});

    System.setProperty("message.input.folder", dir.toString());
    Field storePassword = Message.class.getDeclaredField("keyStorePassword");
    storePassword.setAccessible(true);
    storePassword.set(null, password);
    // an instance of its own, not the process-wide one other tests start through Message.main
    Constructor<Message> constructor = Message.class.getDeclaredConstructor();
    constructor.setAccessible(true);
    Message message = constructor.newInstance();
    AppConfig config = new AppConfig();
    config.setReceiverID("1_2");
    config.getSenders().add(new ArchiveRequest("1_1", dir.toString()));
    Credentials credentials = new Credentials();
    credentials.setUsername("1");
    credentials.setPassword("http://127.0.0.1:" + port + "/viper");
    config.getGateways().put("1", credentials);
    message.settings = config;
    message.start();

    // the first scheduler tick comes after 10 s; the exchange ends by saving ftp.properties
    for (int i = 0; i < 300 && !dir.resolve("ftp.properties").toFile().exists(); i++) {
      Thread.sleep(100);
    }
    X509Certificate renewed = (X509Certificate) new KeyStoreFile(dir.resolve("KeyStore.jks").toFile(), password)
        .getKeyStore().getCertificate("ownKey");
    assertTrue(renewed.getNotAfter().after(new Date()), "renewed certificate saved in the key store");
    assertEquals(expired.getSerialNumber(), renewed.getSerialNumber());
    assertEquals(keyPair.getPublic(), renewed.getPublicKey());
    assertEquals(renewed, CertificateFactory.getInstance("X509").generateCertificate(Files.newInputStream(gatewayFolder.toPath().resolve("1_1.cer"))),
        "the gateway got the renewed certificate");
    assertTrue(config.getSenders().get(0).exchangedGateways.contains("1"));
    message.shutdown();
  }
}
