/*
 * Helpers for file names and sizes. They split off or drop the extension after the last dot, scale
 * byte counts to kilobytes or megabytes, and replace characters that cannot appear in file names.
 * They also look up the system icon for an extension by creating a temporary file with that suffix
 * and deleting it afterwards.
 */
package com.a.d;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

public final class FileUtils {

    private FileUtils() {
    }

    public static String getExtension(String filename) {
        // The last dot decides, so for archive.tar.gz the extension is gz; a name without any dot
        // gives an empty result.
        int i = filename.lastIndexOf('.');
        return i == -1 ? "" : filename.substring(i + 1);
    }

    public static String getFileBaseName(String filepath) {
        // Only the last path element is used, so /a/b/report.v2.pdf gives report.v2.
        return stripExtension(Paths.get(filepath).getFileName().toString());
    }

    public static String stripExtension(String filename) {
        // A leading dot counts like any other, so .profile is stripped to an empty name.
        int i = filename.lastIndexOf('.');
        return i == -1 ? filename : filename.substring(0, i);
    }

    /**
     *
     * @param sizeInBytes
     * @return size in bytes, kilobytes or megabytes, without unit
     */
    public static String formatSize(int sizeInBytes) {
        // Below 1024 the raw count is returned; from 1024 it is divided by KILOBYTE and from
        // 1048576 by MEGABYTE, so 2048 is formatted from 2.0 and 3145728 from 3.0.
        if (sizeInBytes < StreamUtils.KILOBYTE) {
            return "" + sizeInBytes;
        } else if (sizeInBytes < StreamUtils.MEGABYTE) {
            return formatDecimal(sizeInBytes / (float) StreamUtils.KILOBYTE) + "";
        } else {
            return formatDecimal(sizeInBytes / (float) StreamUtils.MEGABYTE) + "";
        }
    }

    private static String formatDecimal(float f) {
        DecimalFormat df = new DecimalFormat("");
        return df.format(f);
    }

    /**
     * Replace unsafe characters with a dash (-). Line breaks, tabulation and
     * similar control characters at start of edited string fall afterwards
     * under white space trimming
     *
     * @param source file name
     */
    public static String sanitizeFileName(String source) {
        if (source.isEmpty()) {
            return source;
        }

        // The characters are copied into an array so each one can be replaced in place, and
        // surrounding white space is trimmed off the result at the end.
        char[] sanitized = source.toCharArray();
        final String replacement = "-";
        for (int i = 0; i < sanitized.length; i++) {
            // Control characters below 32 become dashes first, and the switch then maps the listed
            // reserved characters too, so a tab in a<b becomes a dash along with the less-than
            // sign.
            if (sanitized[i] < 32) {
                sanitized[i] = replacement.charAt(0);
            }
            switch (sanitized[i]) {
            case '/':
            case '\\':
            case '"':
            case '<':
            case '>':
            case ':':
            case '*':
            case '?':
            case '|':
                sanitized[i] = replacement.charAt(0);
                break;
            }
        }
        //trim
        return new String(sanitized).trim();
    }

    public static String intersperse(String source, char delimiter) {
        return source.replaceAll("", String.valueOf(delimiter));
    }

    public static Icon getFileIconForExtension(String extension) {
        Path tempFile = null;
        try {
            // The temporary file gives the platform a real file with that suffix to ask for an
            // icon; finally removes it whether or not the lookup worked.
            tempFile = Files.createTempFile("", extension);
            return FileSystemView.getFileSystemView().getSystemIcon(tempFile.toFile());
        } catch (Exception ex) {
            // Any failure, whether creating the file or fetching the icon, yields null instead of
            // an exception.
            return null;
        } finally {
            try {
                if (null != tempFile) {
                    // A failed delete is ignored, but deleteWithRetry can spend up to about 30
                    // seconds retrying before giving up.
                    FileOperations.deleteWithRetry(tempFile);
                }
            } catch (IOException ex) {
            }
        }
    }
}
