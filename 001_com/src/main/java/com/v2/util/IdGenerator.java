package com.v2.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * Utility to generate some Id..
 */
public final class IdGenerator {
    private static final char[] ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private IdGenerator() {
    }

    /**
     * Generate time of current time in ms and some rand. Useful for some id
     */
    public static String timestampId() {
        return System.currentTimeMillis() + "" + (long) (Math.random() * 10000000000D);
    }

    /**
     * Generate UUID prefixed with the formatted current date.
     */
    public static String dateUuid() {
        DateFormat dateFormat = new SimpleDateFormat("", Locale.US);
        return dateFormat.format(new Date()) + UUID.randomUUID().toString().toUpperCase();
    }

    public static String uuid() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    /**
     * Generate an id of {@code num} digits from the current time plus a random number,
     * keeping the last digits and padding with zeros on the left.
     */
    public static String timestampPadded(int num) {
        String timeStampId = System.currentTimeMillis() + "" + (long) (Math.random() * 10000000D);
        char[] array = new char[num];
        int count = 1;
        int length = timeStampId.length();
        while (count <= length && count <= num) {
            array[num - count] = timeStampId.charAt(length - count);
            count++;
        }
        while (count <= num) {
            array[num - count] = '0';
            count++;
        }

        return new String(array);
    }

    public static String randomAlphanumeric(final int length) {
        char[] randomChars = new char[length];
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            randomChars[i] = ALPHANUMERIC[random.nextInt(ALPHANUMERIC.length)];
        }

        return new String(randomChars);
    }
}
