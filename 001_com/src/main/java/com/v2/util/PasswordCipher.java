/*
 * Encrypts character arrays into bytes with PBEWithMD5AndDES and decrypts them back, using one key
 * that the constructor builds from a password generated in code, a fixed salt and an iteration
 * count. Both directions convert each char to two bytes, so decrypt returns exactly the chars that
 * were encrypted. Two static helpers connect this to a Swing password field. fillField shows
 * SENTINEL_PASSWORD in the field when an encrypted password exists. encryptPassword returns
 * EMPTY_BYTES while the field still shows that text, null for an empty field, and otherwise fresh
 * ciphertext.
 */
package com.v2.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.swing.JPasswordField;

/**
 * Encrypts and decrypts passwords with a password-based cipher.
 */
public final class PasswordCipher
{
    /**
     * Built once in the constructor and shared by every encrypt and decrypt call on this instance;
     * each call still creates its own Cipher.
     */
    private final SecretKey key;
    private final PBEParameterSpec paramSpec;

    public static final String SENTINEL_PASSWORD = "AlaBalaPortocala";

    public PasswordCipher()
    {
        byte[] salt = {
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
        };
        // The salt and this count go into paramSpec, which encrypt and decrypt both pass to init,
        // so the two directions always use the same parameters.
        int count = 20;
        paramSpec = new PBEParameterSpec(salt, count);
        PBEKeySpec pbeKeySpec = new PBEKeySpec(derivePassword());
        SecretKeyFactory keyFactory;
        try {
            // Any lookup or key-generation failure becomes an unchecked IllegalStateException, so
            // construction either yields a usable key or throws.
            keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            key = keyFactory.generateSecret(pbeKeySpec);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Fills 34 chars with the same sequence on every call, so every instance derives the same key.
     * A letter is taken at every index divisible by 3 while letters remain, and at every index
     * once the digit counter has reached '9'. All other indices take the next digit. Letters at
     * indices divisible by 9 are uppercased.
     */
    private char[] derivePassword()
    {
        char[] passwd = new char[34];
        for (int i = 0, nextLetter = 'a', extra = '0'; i < passwd.length; ++i) {
            if (0 == (i%3) && nextLetter <= 'z' || extra == '9') {
                passwd[i] = (char)nextLetter++;
                if (0 == (i%9)) {
                    passwd[i] = Character.toUpperCase(passwd[i]);
                }
            } else {
                passwd[i] = (char)extra++;
            }
        }
        return passwd;
    }

    public byte[] encrypt(char[] password)
    {
        // An empty array is rejected with the same NullPointerException as null.
        if (null == password || 0 == password.length) {
            throw new NullPointerException();
        }
        try {
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            // Two bytes per char (16 bits / 8), written big-endian by putChar; a 5-char password
            // becomes 10 plaintext bytes.
            ByteBuffer byteBuf = ByteBuffer.wrap(new byte[password.length * 16/8]);
            for (char ch : password) {
                byteBuf.putChar(ch);
            }
            return pbeCipher.doFinal(byteBuf.array());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public char[] decrypt(byte[] encrypted)
    {
        if (null == encrypted || 0 == encrypted.length) {
            throw new NullPointerException();
        }
        try {
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
            // The plaintext is read back as big-endian char pairs, matching the putChar layout
            // used in encrypt.
            ByteBuffer byteBuf = ByteBuffer.wrap(pbeCipher.doFinal(encrypted));
            CharBuffer charBuf = byteBuf.asCharBuffer();
            char[] result = new char[charBuf.remaining()];
            charBuf.get(result);
            return result;
        } catch (Exception ex) {
            // A wrong key, corrupted data or bad padding surfaces here as IllegalStateException
            // wrapping the cipher's exception.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Right-pads the decrypted chars with spaces up to padLength and never truncates. A 3-char
     * result with padLength 8 gets 5 spaces, and a 10-char result comes back unchanged.
     */
    public char[] decryptPadded(byte[] encrypted, int padLength)
    {
        char[] result = decrypt(encrypted);
        if (result.length >= padLength) {
            return result;
        }
        char[] extendedResult = new char[padLength];
        System.arraycopy(result, 0, extendedResult, 0, result.length);
        Arrays.fill(extendedResult, result.length, extendedResult.length, ' ');
        return extendedResult;
    }

    /**
     * A shared marker array that encryptPassword returns when the field still shows the sentinel
     * text.
     */
    public static final byte[] EMPTY_BYTES = {};

    /**
     * Returns null for an empty field, EMPTY_BYTES when the field text equals SENTINEL_PASSWORD,
     * and otherwise ciphertext from a new PasswordCipher instance.
     */
    public static byte[] encryptPassword(JPasswordField passwordField)
    {
        char[] passwd = passwordField.getPassword();
        if (null == passwd || 0 == passwd.length) {
            return null;
        }
        // the field still holds the sentinel written by fillField
        if (Arrays.equals(SENTINEL_PASSWORD.toCharArray(), passwd)) {
            return EMPTY_BYTES;
        }
        byte[] encryptedPasswd = new PasswordCipher().encrypt(passwd);
        // Zeroes the char copy obtained from getPassword once its ciphertext exists.
        Arrays.fill(passwd, '\0');
        return encryptedPasswd;
    }

    /**
     * Fills the password field with the sentinel password, or clears it when
     * no encrypted password is given.
     */
    public static void fillField(JPasswordField passwordField, byte[] encryptedPassword)
    {
        passwordField.setText(null == encryptedPassword ? "" : SENTINEL_PASSWORD);
    }
}
