/*
 * Static text helpers, grouped into three kinds: null-tolerant hashing, equality and comparison;
 * fixed-width formatting for date stamps, time stamps, hex and padding; and parsing-style helpers
 * that split a trailing port, decode bytes in a charset, strip newlines and filter lines.
 * stringify builds space-separated debug text and recurses into nested object arrays. formatDate
 * and currentTime rely on twoDigits and threeDigits for zero padding. The private constructor
 * keeps the class from being instantiated.
 */
package com.v2.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper that groups all simple methods related to text and string manipulation.
 */
public final class TextUtils
{
    /**
     * Lets safeHash give null the same hash as the empty string.
     */
    public static final int EMPTY_HASH = "".hashCode();

    private TextUtils() {/* disabled for instantiation */}

    public static int safeHash(String target)
    {
        return (target == null ? EMPTY_HASH : target.hashCode());
    }

    /**
     * Joins the arguments with single spaces and writes null as "null". Primitive arrays appear as
     * "[...]", and a Throwable appends its stack trace on a new line. For example, stringify("a",
     * null, new int[]{1}) gives "a null [...]".
     */
    public static String stringify(Object... objects)
    {
        StringBuilder desc = new StringBuilder();
        boolean first = true;
        for (Object object : objects) {
            if (first) {
                first = false;
            } else {
                desc.append(' ');
            }
            if (object == null) {
                desc.append("null");
            } else if (object.getClass().isArray()) {
                if (object instanceof Object[]) {
                    // A nested object array is flattened without brackets, so {"a", {"b", "c"}}
                    // becomes "a b c".
                    desc.append(stringify((Object[])object));
                } else {
                    desc.append("[...]");
                }
            } else if (object instanceof Throwable) {
                Throwable th = (Throwable)object;
                desc.append('\n').append("THROWABLE:");
                StringWriter stringWriter = new StringWriter();
                PrintWriter pw = null;
                try {
                    pw = new PrintWriter(stringWriter);
                    th.printStackTrace(pw);
                    pw.flush();
                } finally {
                    FileUtils.closeQuietly(pw);
                }
                desc.append(stringWriter.getBuffer());
            } else {
                desc.append(object);
            }
        }
        return desc.toString();
    }

    public static String currentDate()
    {
        return formatDate(new GregorianCalendar());
    }

    /**
     * Produces six digits YYMMDD. The year keeps only its last two digits, and the month is
     * zero-based in Calendar, hence the +1; a month field of 0 gives "01".
     */
    public static String formatDate(Calendar date)
    {
        return new StringBuilder(6)
            .append(twoDigits(date.get(Calendar.YEAR)))
            .append(twoDigits(date.get(Calendar.MONTH) + 1))
            .append(twoDigits(date.get(Calendar.DAY_OF_MONTH)))
            .toString();
    }

    public static String stringToHex(String string)
    {
        // getBytes() uses the platform default charset, so the hex output depends on that charset.
        return bytesToHex(string.getBytes());
    }

    public static String bytesToHex(byte[] bytes)
    {
        char[] buff = new char[2 * bytes.length];
        for (int i = 0, l = 0; i < bytes.length; ++i) {
            // Masking before the shift stops the sign of a negative byte from spreading. Byte -1
            // gives h = 15 and k = 15, which is "FF".
            int h = (bytes[i]& 0xf0) >> 4;
            int k = (bytes[i]& 0x0f);
            buff[l] = HEX_DIGITS[h];
            ++l;
            buff[l] = HEX_DIGITS[k];
            ++l;
        }
        return new String(buff);
    }

    private static final char[] HEX_DIGITS =
    {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Keeps the last two digits and zero-pads a single digit, so 7 gives "07", 123 gives "23" and
     * 105 gives "05".
     */
    public static String twoDigits(int five)
    {
        int two = five % 100;
        return two > 9 ?
              String.valueOf(two)
            : new StringBuilder(2).append("0").append(two).toString();
    }

    /**
     * Splits the specified input, checking whether it contain the port 
     * specification.
     * The following criteria are used:<br/>
     * <ul>
     * <li>The method returns an array of 2 strings;</li>
     * <li>Element '0' is the input string without the port specification if existed; for
     * null input, it is <code>null</code>;</li>
     * <li>Element '1' is the port specification if existed; if <code>null</code> is 
     * specified or the port specification is missing, then the port given
     * by the caller is returned instead, or an empty string if that port is not positive.</li>
     * </ul>
     * @param  input input string to be split; may be <code>null</code>
     * @param  port the port to be returned if none specified together with the 
     * <code>input</code>
     * @return the base part and the port part of the input
     */
    public static String[] splitPort(String input, int port)
    {
        // The caller's port is the default and becomes "" when it is zero or negative.
        String base = input, portSpec = 0 < port ? Integer.toString(port) : "";
        if (null != input) {
            // The greedy group splits only at the last colon followed by trailing digits.
            // "host:8080" gives {"host", "8080"} and "a:b:12" gives {"a:b", "12"}, while "host:"
            // does not match and leaves the input whole.
            Pattern pattern = Pattern.compile("(.*):(\\d+)\\z");
            Matcher matcher = pattern.matcher(input);
            if (matcher.matches()) {
                base = matcher.group(1);
                portSpec = matcher.group(2);
            }
        }
        return new String []{base, portSpec};
    }

    public static boolean equalsEmptyIfNull(Object a, Object b)
    {
        if (a == b) {
            return true;
        }
        // Only the null side is replaced with "". (null, "") is therefore true, (null, null) is
        // already true through ==, and a null compared with a non-String is false.
        if (a == null) {
            a = "";
        } else if (b == null) {
            b = "";
        }
        return a.equals(b);
    }

    public static String capitalize(String string)
    {
        // When nothing changes, the same string instance is returned.
        if (string == null || string.length() == 0 ||
            Character.isUpperCase(string.charAt(0))) {
            return string;
        }
        char[] chars = string.toCharArray();
        chars[0] = Character.toUpperCase(chars[0]);
        return new String(chars);
    }

    public static String uncapitalize(String string)
    {
        // A single-char string always goes through toLowerCase, and a longer one is skipped when
        // its first char is already lowercase; "ABC" gives "aBC".
        if (string == null || string.length() == 0 ||
            (string.length() > 1 && Character.isLowerCase(string.charAt(0)))) {
            return string;
        }
        char[] chars = string.toCharArray();
        chars[0] = Character.toLowerCase(chars[0]);
        return new String(chars);
    }

    public static String currentTime()
    {
        Calendar now = Calendar.getInstance();
        // Nine digits HHmmss plus milliseconds, so 9:05:03.042 gives "090503042".
        return new StringBuilder(9)
            .append(twoDigits(now.get(Calendar.HOUR_OF_DAY)))
            .append(twoDigits(now.get(Calendar.MINUTE)))
            .append(twoDigits(now.get(Calendar.SECOND)))
            .append(threeDigits(now.get(Calendar.MILLISECOND)))
            .toString();
    }

    public static String threeDigits(int seven)
    {
        // Keeps the last three digits with zero padding: 7 gives "007", 42 gives "042" and 1234
        // gives "234".
        int three = seven % 1000;
        return three > 99 ?
              String.valueOf(three)
            : three > 9 ? "0" + three : "00" + three;
    }

    public static boolean isBlank(String string)
    {
        // An empty string returns true; null is not accepted because toCharArray is called on it.
        for (char chr : string.toCharArray()) {
            if (!Character.isWhitespace(chr)) {
                return false;
            }
        }
        return true;
    }

    public static <T> boolean equalsNullSafe(T obj1, T obj2)
    {
        // Two nulls are equal; a null first argument with a non-null second is not.
        return (obj1 == obj2 || (null != obj1 && obj1.equals(obj2)));
    }

    public static String stripLeadingZeros(String string)
    {
        // "00120" gives "120", and strings that are empty or all zeros give "".
        char[] chars = string.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] != '0') {
                return string.substring(i);
            }
        }
        return "";
    }

    public static String nullToEmpty(String string)
    {
        return string == null ? "" : string;
    }

    /**
     * Pads on the left up to length. A longer string is cut to its first length chars, so
     * "7",3,'0' gives "007" and "12345",3 gives "123". A negative len simply skips the padding
     * loop.
     */
    public static String padLeft(String string, int length, char padChar)
    {
        if (string == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(length);
        int strLen = string.length();
        int len = length - strLen;
        for (int i = 0; i < len; ++i) {
            builder.append(padChar);
        }
        if (strLen <= length) {
            builder.append(string);
        } else {
            builder.append(string.substring(0, length));
        }
        return builder.toString();
    }

    public static String defaultIfNull(String value, String defaultValue)
    {
        return value == null ? defaultValue : value;
    }

    /**
     * Same truncation rule as padLeft with the padding placed after the string, so "ab",4,'.'
     * gives "ab..".
     */
    public static String padRight(String string, int length, char padChar)
    {
        if (string == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(length);
        int strLen = string.length();
        int len = length - strLen;
        if (strLen <= length) {
            builder.append(string);
        } else {
            builder.append(string.substring(0, length));
        }
        for (int i = 0; i < len; ++i) {
            builder.append(padChar);
        }
        return builder.toString();
    }

    /**
     * @param charset any valid character encoding, such as "utf-8", "ISO-8859-3" etc.
     */
    public static String decode(byte[] data, String charset) throws CharacterCodingException {
        return decodeRange(data, charset, 0, data.length);
    }

    /**
     * The CharsetDecoder handles unmappable and malformed char sequences in the input by
     * replacing them with the '=' char.
     * @param charset any valid character encoding, such as "utf-8", "ISO-8859-3" etc.
     */
    public static String decodeRange(byte[] data, String charset, int start, int length)
        throws CharacterCodingException
    {
        Charset cs = Charset.forName(charset);
        CharsetDecoder decoder = cs.newDecoder();
        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        decoder.replaceWith("=");
        // Only bytes start..start+length-1 are decoded. Because of the REPLACE actions, bad input
        // becomes '=' instead of raising CharacterCodingException, while an unknown charset name
        // fails in Charset.forName with an unchecked exception.
        CharBuffer cbuf = decoder.decode( ByteBuffer.wrap(data, start, length) );
        return cbuf.toString();
    }

    public static int compareNullSafe(Object obj1, Object obj2)
    {
        // Nulls sort first. Non-null values are compared by toString text, so Integer 10 sorts
        // before 9 ("10" < "9").
        if (obj1 == null) {
            return obj2 == null ? 0 : -1;
        } else if (obj2 == null) {
            return 1;
        }
        return obj1.toString().compareTo(obj2.toString());
    }

    public static String stripNewlines(String value)
    {
        if (value == null) {
            return null;
        }
        return stripNewlines(new StringBuilder(value));
    }

    /**
     * Edits the builder in place. i is not advanced after a delete because the next char shifts
     * into position i, and len shrinks to match; "a\r\nb" gives "ab".
     */
    public static String stripNewlines(StringBuilder builder)
    {
        int i = 0;
        for (int len = builder.length(); i < len; ) {
            char chr = builder.charAt(i);
            if (chr == '\r' || chr == '\n') {
                builder.deleteCharAt(i);
                --len;
            } else {
                ++i;
            }
        }
        return builder.toString();
    }

    public static String filterLines(String text, Pattern lineMatch)
    {
        // Each kept line ends in '\n' whatever its original terminator, since readLine strips
        // terminators. matches() requires the pattern to cover the whole line.
        StringBuilder result = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new StringReader(text));
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (lineMatch.matcher(line).matches()) {
                    result.append(line).append('\n');
                }
            }
        } catch (IOException e) {
            // not expected, since it may be related with disk access;
            // here we have just a StringReader
            assert (false);
        }
        return result.toString();
    }
}
