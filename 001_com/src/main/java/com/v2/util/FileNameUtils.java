/*
 * Static helpers for file-name strings: splitting at the last dot, replacing characters,
 * formatting byte counts against the limits in FileUtils, and looking up a system icon through a
 * temporary file.
 */
package com.v2.util;

import java.io.File;
import java.text.DecimalFormat;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * <p>
 * Easy io to work on file name
 * </p>
 */
public final class FileNameUtils {
    private FileNameUtils() {
    }

    /**
     * get file extension from name
     */
    public static String getExtension(String fileName) {
        // The dot is searched in the whole string, so 'a.tar.gz' gives 'gz', 'dir.v/file' gives
        // 'v/file', and no dot gives an empty string.
        int index = fileName.lastIndexOf('.');
        return index == -1 ? "" : fileName.substring(index + 1);
    }

    /**
     * get base name from file name
     */
    public static String getBaseName(String fileName) {
        // The directory part is dropped first, so 'dir.v/file' gives 'file' instead of 'dir'.
        String abs = new File(fileName).getName();
        int index = abs.lastIndexOf('.');
        return index == -1 ? abs : abs.substring(0, index);
    }

    /**
     * removes the last extension: abc.xyz.txt becomes abc.xyz
     */
    public static String removeExtension(String fileName) {
        final int dotIndex = fileName.lastIndexOf('.');
        if (-1 == dotIndex) {
            return fileName;
        }
        return fileName.substring(0, dotIndex);
    }

    /**
     * convert a int to a string file size
     *
     * @param size is byte
     */
    public static String formatSize(int size) {
        // Below 1024 the raw count is returned; larger sizes are divided by 1024 or 1048576, with
        // no unit added.
        if (size < FileUtils.KILOBYTE) {
            return size + "";
        } else if (size < FileUtils.MEGABYTE) {
            return formatDecimal(((float) size) / FileUtils.KILOBYTE) + "";
        } else {
            return formatDecimal(((float) size) / FileUtils.MEGABYTE) + "";
        }
    }

    private static String formatDecimal(float value) {
        DecimalFormat decimalFormat = new DecimalFormat("");
        return decimalFormat.format(value);
    }

    /**
     * Replaces characters in the 0-31 range and the characters
     * &lt; &gt; : " / \ | ? * with '-', then trims the result.
     */
    public static String sanitizeFileName(String invalidName) {
        if (invalidName.isEmpty()) {
            return invalidName;
        }
        char[] chars = invalidName.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Control characters are replaced first, so trim() afterwards only strips spaces; e.g.
            // ' a:b ' becomes 'a-b'.
            if (chars[i] < 32) {
                chars[i] = '-';
            }
            switch (chars[i]) {
                case '<':
                case '>':
                case ':':
                case '"':
                case '/':
                case '\\':
                case '|':
                case '?':
                case '*':
                    chars[i] = '-';
                    break;
            }
        }

        return new String(chars).trim();
    }

    public static String insertSeparator(final String pathPart, final char separator) {
        return pathPart.replaceAll("", String.valueOf(separator));
    }

    public static Icon getSystemIcon2(String ext) {
        File tmpFile = null;
        try {
            tmpFile = File.createTempFile("", ext);
            return FileSystemView.getFileSystemView().getSystemIcon(tmpFile);
        } catch (Exception e) {
            return null;
        } finally {
            // tmpFile stays null if creation threw, so only a file that exists is deleted.
            if (tmpFile != null) {
                FileUtils.deleteWithRetry(tmpFile);
            }
        }
    }
}
