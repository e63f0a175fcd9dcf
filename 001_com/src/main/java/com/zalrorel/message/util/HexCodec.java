/*
 * Converts between byte arrays and hexadecimal text, two characters per byte, with uppercase
 * output.
 */
package com.zalrorel.message.util;

public class HexCodec {

    public static byte[] fromHex(String str) {
        byte buf[] = new byte[str.length() / 2];
        int j = 0;
        for (int i = 0; i < str.length();) {
            int x = Integer.parseInt(str.substring(i, i + 2), 16);
            buf[j] = (byte) x;
            i += 2;
            j++;
        }
        return buf;
    }

    public static String toHex(byte buf[]) {
        char newBuf[] = new char[buf.length * 2];
        int j = 0;
        for (int i = 0; i < buf.length; i++) {
            String s = Integer.toHexString(buf[i]);
            s = s.toUpperCase();

            if (s.length() == 1) {
                s = "0" + s;
            }
            // toHexString sign-extends negative bytes, so -1 gives FFFFFFFF and the last two
            // characters leave FF, while 10 gives A, which the padding above turns into 0A.
            s = s.substring(s.length() - 2);
            newBuf[j] = s.charAt(0);
            j++;
            newBuf[j] = s.charAt(1);
            j++;
        }
        return new String(newBuf);
    }
}
