/*
 * Treats the platform as UNIX when the home directory starts with '/', else WINDOWS.
 */
package com.v2.util;

public final class OperatingSystem {
    public static final String TEMP_DIR =   detectOS() == OSType.UNIX ? "/tmp" : "";

    public enum OSType {WINDOWS, UNIX;

        public static OSType fromName(String name){
            // The name must match a constant exactly, e.g. 'UNIX', or IllegalArgumentException is
            // thrown.
            return valueOf(OSType.class, name);
        }
    }


    private OperatingSystem() {
    }


    /**
     * Detect operating system
     *
     * @return operating system
     */
    public static OSType detectOS() {
        String homeDir = System.getProperty("user.home");
        if (homeDir.charAt(0) == '/') {
            return OSType.UNIX;
        }
        return OSType.WINDOWS;
    }
}
