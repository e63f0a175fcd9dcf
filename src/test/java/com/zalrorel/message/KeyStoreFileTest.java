package com.zalrorel.message;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyStoreFileTest {

  @TempDir
  Path dir;

  @Test
  void ownKeySurvivesSaveAndNeedsItsPassword() throws Exception {
    Security.addProvider(new BouncyCastleProvider());
    File file = dir.resolve("KeyStore.jks").toFile();
    char[] password = "secret".toCharArray();

    KeyStoreFile created = new KeyStoreFile(file, password);
    SelfSignedKeyStore own = new SelfSignedKeyStore(created.getKeyStore(), "ownKey", password);
    assertTrue(own.createSelfSignedCertificate("sender1"));
    created.save();

    SelfSignedKeyStore reopened = new SelfSignedKeyStore(new KeyStoreFile(file, password).getKeyStore(), "ownKey", password);
    assertTrue(reopened.hasEntry());
    assertEquals("CN=sender1", reopened.getCertificate().getSubjectX500Principal().getName());
    assertNotNull(reopened.getPrivateKey());
    assertFalse(reopened.renewExpiredCertificate(), "a fresh certificate is not renewed");

    assertThrows(Exception.class, () -> new KeyStoreFile(file, "wrong".toCharArray()));
  }
}
