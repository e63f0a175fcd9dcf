package com.zalrorel.message;

import static org.junit.jupiter.api.Assertions.*;

import com.v2.util.PasswordCipher;
import com.zalrorel.message.files.HexUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.security.Security;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The configuration dialog's save as the next start loads it, its checks, and the key-store password change. */
class GatewayConfigTest {

  @TempDir
  static Path dir;
  static File keyStoreFile, propertiesFile;
  /** An instance of its own over dir, not the process-wide one other tests start through Message.main. */
  static Message message;
  static boolean ownInstance;

  @BeforeAll
  static void startProgram() throws Exception {
    Security.addProvider(new BouncyCastleProvider());
    keyStoreFile = dir.resolve("KeyStore.jks").toFile();
    propertiesFile = dir.resolve("ftp.properties").toFile();
    KeyStoreFile keyStore = new KeyStoreFile(keyStoreFile, "old".toCharArray());
    assertTrue(new SelfSignedKeyStore(keyStore.getKeyStore(), "ownKey", "old".toCharArray()).createSelfSignedCertificate("12_1"));
    keyStore.save();
    System.setProperty("message.input.folder", dir.toString());
    field("keyStorePassword").set(null, "old".toCharArray());
    Constructor<Message> constructor = Message.class.getDeclaredConstructor();
    constructor.setAccessible(true);
    message = constructor.newInstance();
    // ConfigChecker and the dialog reach the program through Message.getInstance()
    ownInstance = field("instance").get(null) == null;
    if (ownInstance)
      field("instance").set(null, message);
  }

  @AfterAll
  static void closeProgram() throws Exception {
    if (ownInstance)
      field("instance").set(null, null);
    message.frame.dispose();
  }

  @Test
  void whatTheDialogSavesTheNextStartLoadsWithCountersAndExchangedKeys() throws Exception {
    Properties p = new Properties();
    p.setProperty("senderID.0", "12_1");
    p.setProperty("spooldir.0", folder("spool1"));
    p.setProperty("invoiceNo.0", "41");
    p.setProperty("keysExchanged.0.0", "7");
    p.setProperty("senderID.1", "12_2");
    p.setProperty("spooldir.1", folder("spool2"));
    p.setProperty("invoiceNo.1", "5");
    p.setProperty("gateway.1.ID", "7");
    p.setProperty("gateway.1.url", "http://127.0.0.1:8080/viper");
    p.setProperty("logPath", folder("logs"));
    p.setProperty("pdf2psCommand", "pdf2ps");
    p.setProperty("unit", "2");
    for (String margin : new String[] {"leftMargin", "rightMargin", "topMargin", "bottomMargin"})
      p.setProperty(margin, "40");
    try (OutputStream out = new FileOutputStream(propertiesFile)) {
      p.store(out, null);
    }
    AppConfig loaded = new AppConfig();
    loaded.load(propertiesFile);

    // OK in the dialog: build, check, apply and save (MessageMainFrame.editConfiguration)
    MessageConfigDialog dialog = new MessageConfigDialog(message.frame, "", true);
    dialog.applyResult(loaded);
    AppConfig edited = dialog.buildResult();
    dialog.dispose();
    ConfigChecker.validate(edited);
    message.setSettings(edited);
    message.savePropertiesFile(true);

    AppConfig next = new AppConfig();
    next.load(propertiesFile);
    List<ArchiveRequest> senders = next.getSenders();
    assertEquals("[12_1, 12_2]", senders.toString());
    assertEquals(p.getProperty("spooldir.1"), senders.get(1).folder);
    assertEquals(41, senders.get(0).nextDocumentId);
    assertEquals(5, senders.get(1).nextDocumentId);
    assertEquals(Set.of("7"), senders.get(0).exchangedGateways);
    assertEquals(Set.of(), senders.get(1).exchangedGateways);
    assertEquals("http://127.0.0.1:8080/viper", next.getGateways().get("7").getPassword());
    assertEquals(40, next.getPrintSettings().getLayout().getLeftMargin(), "a margin shown in inches is saved as it was");
    ConfigChecker.validate(next);
  }

  @Test
  void theCheckRejectsASenderIdThatIsNotTwoNumbersAndAGatewayWithoutHttpUrl() throws Exception {
    AppConfig config = new AppConfig();
    config.setLogPath(folder("logs"));
    config.setReceiverID("0_0");
    config.getSenders().add(new ArchiveRequest("12", folder("spool1")));
    Credentials gateway = new Credentials();
    gateway.setUsername("7");
    gateway.setPassword("ftp://127.0.0.1/");
    config.getGateways().put("7", gateway);

    assertEquals(Message.bundle.getString("Invalid_Sender_ID"), assertThrows(Exception.class, () -> ConfigChecker.validate(config)).getMessage());
    config.getSenders().get(0).senderId = "12_1";
    assertTrue(assertThrows(Exception.class, () -> ConfigChecker.validate(config)).getMessage()
        .endsWith("7" + Message.bundle.getString("_incorect_url_")));
  }

  @Test
  void aChangedPasswordOpensTheKeyStoreNextTimeAndTheOldOneNoLonger() throws Exception {
    AppConfig config = new AppConfig();
    config.setReceiverID("0_0");
    config.setDontAskPasswd(true);
    message.setSettings(config);

    message.changeKeyStorePassword("new".toCharArray());

    KeyStoreFile reopened = new KeyStoreFile(keyStoreFile, "new".toCharArray());
    assertNotNull(new SelfSignedKeyStore(reopened.getKeyStore(), "ownKey", "new".toCharArray()).getPrivateKey());
    assertThrows(Exception.class, () -> new KeyStoreFile(keyStoreFile, "old".toCharArray()));
    // with dontAskPasswd the next start takes the new password from ftp.properties
    Properties saved = new Properties();
    try (InputStream in = new FileInputStream(propertiesFile)) {
      saved.load(in);
    }
    assertEquals("new", new String(new PasswordCipher().decrypt(HexUtils.hexToBytes(saved.getProperty("storePassword")))));
  }

  private static Field field(String name) throws Exception {
    Field field = Message.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  private static String folder(String name) {
    File folder = dir.resolve(name).toFile();
    folder.mkdirs();
    return folder.getPath();
  }
}
