/*
 * Builds identifier strings from the millisecond clock, random UUIDs and the per-thread
 * SecureRandom. The clock-based forms are the clock digits followed by random digits, and one of
 * them is cut or zero-padded to a fixed length. The other forms are upper-case UUIDs and random
 * strings over digits and upper-case letters.
 */
package com.a.d;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public final class IdGenerator {

    private static final char[] ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private IdGenerator() {
    }

    public static String timestampId() {
        // The random part is a double in [0,1) scaled below 10^10 and truncated, so it has no
        // leading zeros and can have fewer than ten digits.
        return System.currentTimeMillis() + "" + (long) (SecureRandomUtil.nextDouble2() * 10000000000d);
    }

    public static String dateUuid() {
        return new SimpleDateFormat("", Locale.US).format(new Date())
                + UUID.randomUUID().toString().toUpperCase();
    }

    public static String uuid() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    public static String paddedTimestampId(int outputLength) {
        String unpadded = System.currentTimeMillis() + "" + (long) (SecureRandomUtil.nextDouble2() * 10000000d);
        char[] padded = new char[outputLength];
        int ulIndex;//index in source
        // Characters are copied from the right, keeping only the last outputLength of them; e.g.
        // unpadded 12345 with outputLength 7 gives 0012345, and with outputLength 3 gives 345.
        for (ulIndex = 1; ulIndex <= unpadded.length() && ulIndex <= outputLength; ulIndex++) {
            padded[outputLength - ulIndex] = unpadded.charAt(unpadded.length() - ulIndex);
        }
        ulIndex--;
        for (int zeroAfter = 0; zeroAfter < outputLength - ulIndex; zeroAfter++) {
            padded[zeroAfter] = '0';
        }
        return new String(padded);
    }

    public static String randomAlphanumeric(int length) {
        char[] alphanumeric = new char[length];
        for (int i = 0; i < length; i++) {
            // nextInt2 with bound 36 picks each position uniformly from all 36 symbols.
            alphanumeric[i] = ALPHANUMERIC[SecureRandomUtil.nextInt2(ALPHANUMERIC.length)];
        }
        return new String(alphanumeric);
    }
}
