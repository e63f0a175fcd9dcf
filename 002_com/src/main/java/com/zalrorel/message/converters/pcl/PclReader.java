package com.zalrorel.message.converters.pcl;

import java.io.InputStream;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for PCL parsing; I/O failures are rethrown unchecked.
 */
public class PclReader {
    private static Logger log = LoggerFactory.getLogger(PclReader.class);

    /**
     * Reads the parameters and operation command for a PCL command.
     *
     * @param integerPart a string buffer to which to append the parameters
     * @param in source of more data
     *
     * @return the token for the character that ended the parameter
     */
    static CommandToken readParameter(StringBuffer integerPart, InputStream in) {
        try {
            // Collect parameter characters until a command character is found.
            int b;
            // '@' to '^' ends the command, and '`' to '~' ends this parameter with more to follow
            // in the same sequence. The boolean flag records which of the two ended it.
            while ((b = in.read()) != -1 && !(b >= '@' && b <= '^')) {
                if (b >= '`' && b <= '~') {
                    CommandToken token = new CommandToken((char) b, false);
                    log.trace("Parameter: {}", integerPart);
                    return token;
                }

                // Every other byte (digits, signs, decimal point) becomes part of the parameter
                // text.
                integerPart.append((char) b);
            }
            log.trace("Parameter: {}", integerPart);
            // At end of stream b is -1, so the token holds (char) -1 with the terminating flag
            // set.
            return new CommandToken((char) b, true);
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    static void skipBytes(InputStream is, String bytes) {
        // An empty or non-numeric string throws NumberFormatException.
        long count = Long.parseLong(bytes);
        skipFully(is, count);
    }

    static void skipFully(InputStream is, long count) {
        try {
            // skip may skip fewer bytes than asked, so it repeats until the count is used up. It
            // is always called at least once, even for a count of zero.
            do {
                long skipped = is.skip(count);
                if (skipped > 0)
                    count -= skipped;
            } while(count > 0);
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    static byte[] readBytes(InputStream is, long count) {
        try {
            if (count < 0)
                throw new IllegalArgumentException("Negative byte count: " + count);
            // Larger counts are cut to this cap, so the result never exceeds it.
            int targetCount = (int) Math.min(count, Integer.MAX_VALUE - 8);
            // The buffer grows with the data actually read rather than the declared count
            byte[] data = new byte[Math.min(targetCount, 8192)];
            int offset = 0;

            int read;
            while (offset < targetCount) {
                if (offset == data.length)
                    data = Arrays.copyOf(data, (int) Math.min((long) data.length * 2, targetCount));
                if ((read = is.read(data, offset, data.length - offset)) == -1)
                    break;
                offset += read;
            }

            // The returned array length always equals the number of bytes actually read.
            return offset == data.length ? data : Arrays.copyOf(data, offset);
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns 0 if the inputted string is blank, otherwise returns the float that it represents.
     *
     * @param floatString an inputted string
     *
     * @return 0 if the inputted string is blank, otherwise returns the float that it represents
     */
    static float parseFloatOrZero(String floatString) {
        // "" gives 0; null or text such as "-" throws.
        if (floatString.length() == 0)
            return 0f;
        else
            return Float.parseFloat(floatString);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
