/*
 * Wraps a KeyStore to read, test and store trusted certificates by alias, with reads cast to
 * X509Certificate.
 */
package com.zalrorel.message;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

public class KeyStoreWrapper {
    private final KeyStore keyStore;

    public KeyStoreWrapper(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public X509Certificate getCertificate(String name) throws KeyStoreException {
        // A missing alias gives null; a certificate of another type throws ClassCastException.
        return (X509Certificate) keyStore.getCertificate(name);
    }

    public boolean hasCertificate(String name) throws KeyStoreException {
        // True only for trusted certificate entries, not for key entries.
        return keyStore.isCertificateEntry(name);
    }

    public void setCertificate(String name, X509Certificate cert) throws KeyStoreException {
        keyStore.setCertificateEntry(name, cert);
    }
}
