/*
 * Wraps one JKS keystore bound to one file: the constructor loads it from that file when it exists
 * and otherwise starts an empty store, and save writes the in-memory store back to the same file.
 * The password field is used for the load and for every later save, so setPassword changes the
 * password the next save uses to protect the file.
 */
package com.zalrorel.message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**This class responsible for loading, storing and saving the keystore
 * 
 */
public class KeyStoreFile {
    private static Logger log = LoggerFactory.getLogger(KeyStoreFile.class);
	private final File file;
	private final KeyStore keyStore;
	private char [] password;

	@SneakyThrows
	public KeyStoreFile(final File f, final char[] password) {		
		this.file = f;
		this.password = password;
		this.keyStore = KeyStore.getInstance("jks");
		if (f.exists()) {
			try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
				keyStore.load(is, password);
			}
			
		} else {
			// Loading from a null stream initialises an empty keystore, which KeyStore requires
			// before entries can be added.
			keyStore.load(null, password);
			log.debug("New keystore initialized");
		}
	}
	
	@SneakyThrows
	public void save() {
		// Rewrites the whole file; try-with-resources closes and flushes the buffered stream even
		// when store throws.
		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
			keyStore.store(os, password);
			log.debug("KeyStore saved");
		}		
	}
	
	
	public void setPassword(char [] password) {
		this.password = password;
	}	

	/**
	 * @return the keyStore
	 */
	public final KeyStore getKeyStore() {
		return keyStore;
	}
}
