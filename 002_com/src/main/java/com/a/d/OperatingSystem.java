package com.a.d;

public final class OperatingSystem {

    public static final String TEMP_DIR = detectOs() == OsType.UNIX ? "/tmp" : "";

    private OperatingSystem() {
    }

    public static enum OsType {

        WINDOWS,
        UNIX;

        public static OsType parse(String builder) {
            return Enum.valueOf(OsType.class, builder);
        }
    }

    /**
     * This method determines the operating system by user home directory
     * property.
     *
     * @return UNIX if user home directory starts with '/' and WINDOWS other
     * wise
     */
    public static OsType detectOs() {
        return System.getProperty("user.home").charAt(0) == '/' ? OsType.UNIX : OsType.WINDOWS;
    }
}
