package com.a.d;

import java.security.SecureRandom;

/**
 * Utility class with re-usable SecureRandom
 *
 */
public final class SecureRandomUtil {

    private static final ThreadLocal<SecureRandom> threadRandom;

    static {
        threadRandom = new ThreadLocal<SecureRandom>() {
            protected SecureRandom createRandom() {
                SecureRandom csprng = new SecureRandom();
                byte[] randomness = new byte[64];//512 bits
                csprng.nextBytes(randomness);//will trigger self seed
                return csprng;
            }

            @Override
            protected SecureRandom initialValue() {
                return createRandom();
            }
        };
    }

    private SecureRandomUtil() {
    }

    /**
     *
     * @return the next pseudorandom double value for current thread
     */
    public static double nextDouble2() {
        return threadRandom.get().nextDouble();
    }

    /**
     *
     * @param bound the upper bound (exclusive)
     * @return the next pseudorandom integer value for current thread and bound
     */
    public static int nextInt2(int bound) {
        return threadRandom.get().nextInt(bound);
    }

    /**
     * Fills the dest array with random bytes for the current thread
     *
     * @param dest
     */
    public static void nextBytes2(byte[] dest) {
        threadRandom.get().nextBytes(dest);
    }
}
