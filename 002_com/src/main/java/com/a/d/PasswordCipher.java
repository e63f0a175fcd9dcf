/*
 * Encrypts and decrypts passwords held as char arrays with a password-based JCE cipher. The secret
 * key is derived from a fixed character sequence that buildKeyMaterial generates, together with
 * the fixed salt and iteration count in params. Every instance therefore derives the same key, and
 * bytes encrypted by one instance decrypt with another. The static helpers tie this to a
 * JPasswordField. A stored password is shown as the PLACEHOLDER text. Reading the field gives
 * EMPTY_BYTES if the placeholder is unchanged, null if the field is empty, and otherwise the newly
 * encrypted password.
 */
package com.a.d;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.swing.JPasswordField;

public final class PasswordCipher {

    /**
     * Derived once in the constructor and used, together with params, by every encrypt and decrypt
     * call on this instance.
     */
    private final SecretKey key;
    private final PBEParameterSpec params;

    public static final String PLACEHOLDER = "AlaBalaPortocala";
    public static final byte[] EMPTY_BYTES = new byte[0];

    public PasswordCipher() {
        byte[] salt = new byte[]{};
        int passes = 20;

        params = new PBEParameterSpec(salt, passes);
        PBEKeySpec pks = new PBEKeySpec(buildKeyMaterial());
        // Any failure to find the factory or build the key is rethrown unchecked, so construction
        // either yields a key or throws IllegalStateException.
        try {
            SecretKeyFactory skf = SecretKeyFactory.getInstance("");
            key = skf.generateSecret(pks);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Fills 34 characters deterministically, interleaving a rising letter sequence with a rising
     * digit counter and upper-casing some letters, so every call returns the same sequence.
     */
    private char[] buildKeyMaterial() {
        final char[] keyMaterial = new char[34];
        char inc = 'a';
        char cycle = '0';
        for (int i = 0; i < keyMaterial.length; i++) {
            if (0 == i % 3 && inc <= 'z' || cycle == '9') {
                keyMaterial[i] = inc++;
                if (0 == i % 9) {
                    keyMaterial[i] = Character.toUpperCase(keyMaterial[i]);
                }
            } else {
                keyMaterial[i] = cycle++;
            }
        }
        return keyMaterial;
    }

    public byte[] encrypt(char[] value) {
        // Null and empty input are both rejected with NullPointerException.
        if (null == value || 0 == value.length) {
            throw new NullPointerException();
        }

        try {
            String algorithm = "";
            // A new Cipher is created and initialised on each call, so no cipher state carries
            // over between calls.
            Cipher cipher = Cipher.getInstance(algorithm);

            int bits = 16;
            cipher.init(Cipher.ENCRYPT_MODE, key, params);

            // Each char takes two bytes, so putChar fills the staging array exactly in big-endian
            // order; e.g. 5 chars give 10 bytes.
            byte[] stageUnciphered = new byte[value.length * bits / 8];
            ByteBuffer bbuf = ByteBuffer.wrap(stageUnciphered);
            for (char c : value) {
                bbuf.putChar(c);
            }

            return cipher.doFinal(stageUnciphered);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }

    }

    public char[] decrypt(byte[] encrypted) {
        if (null == encrypted || 0 == encrypted.length) {
            throw new NullPointerException();
        }

        try {
            String algorithm = "";
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, key, params);
            byte[] unciphered = cipher.doFinal(encrypted);
            // The decrypted bytes are read back two at a time as chars, reversing the big-endian
            // packing done by encrypt.
            CharBuffer cbuf = ByteBuffer.wrap(unciphered).asCharBuffer();
            char[] value = new char[cbuf.remaining()];
            cbuf.get(value);

            return value;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     *
     * @param ciphered
     * @param targetLength pads the unciphered values with space to this length
     * @return the decrypted value, padded to at least targetLength
     */
    public char[] decryptPadded(byte[] ciphered, int targetLength) {
        char[] unciphered = decrypt(ciphered);
        // A value at or above targetLength is returned as it is; a shorter one is copied and
        // space-filled, e.g. abc with targetLength 5 gives abc plus two spaces.
        if (unciphered.length >= targetLength) {
            return unciphered;
        }
        char[] padded = new char[targetLength];
        System.arraycopy(unciphered, 0, padded, 0, unciphered.length);
        Arrays.fill(padded, unciphered.length, padded.length, ' ');
        return padded;
    }

    public static byte[] readEncryptedPassword(JPasswordField tfPassword) {
        char[] passDb = tfPassword.getPassword();
        // An empty field yields null, which differs from the EMPTY_BYTES returned for an unchanged
        // placeholder.
        if (null == passDb || 0 == passDb.length) {
            return null;
        }

        if (Arrays.equals(PasswordCipher.PLACEHOLDER.toCharArray(), passDb)) {
            return PasswordCipher.EMPTY_BYTES;
        }

        PasswordCipher pc = new PasswordCipher();
        byte[] encrypted = pc.encrypt(passDb);
        // passDb is zeroed once the encrypted bytes exist, so the plain characters do not stay in
        // this array.
        Arrays.fill(passDb, '\0');
        return encrypted;
    }

    public static void setFieldPlaceholder(JPasswordField tfPassword, byte[] encryptedPassword) {
        // A null stored password leaves the field empty; any other value, EMPTY_BYTES included,
        // shows PLACEHOLDER, which readEncryptedPassword later recognises.
        tfPassword.setText(null == encryptedPassword ? "" : PasswordCipher.PLACEHOLDER);
    }
}
