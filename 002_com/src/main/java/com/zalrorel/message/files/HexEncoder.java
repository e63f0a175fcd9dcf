/*
 * Encodes strings by encrypting them with PasswordCipher and writing the bytes as hex, and decodes
 * by reversing both steps. Null and empty strings pass through unchanged. decode also returns its
 * input unchanged when the hex is malformed.
 */
package com.zalrorel.message.files;

import com.v2.util.PasswordCipher;

public class HexEncoder  {

    private static final String PREFIX = "";
    private final PasswordCipher codec = new PasswordCipher();

    public String decode(String s) {
        if (s != null && !s.isEmpty() && s.startsWith(PREFIX)) {
            try {
                byte[] input = hexToBytes(s.substring(PREFIX.length()).trim());
                return new String(codec.decrypt(input));
            } catch (IllegalArgumentException e) { // incase of wrong format
                return s;
            }
        }
        return s;
    }

    public String encode(String s) {
        if (s != null && !s.isEmpty()) {
            byte[] output = codec.encrypt(s.toCharArray());
            return PREFIX + HexUtils.bytesToHex(output);
        }
        return s;
    }

    /**
     * Returns null for null input. Odd-length input, such as "0a1", throws
     * IllegalArgumentException, which decode catches.
     */
    public static byte[] hexToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }

        if (hexString.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex encoded data must have an even number of characters");
        }

        return HexUtils.hexToBytes(hexString);
    }
}
