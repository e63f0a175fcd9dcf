/*
 * Reads and writes whole files as byte arrays, writing through StreamUtils.writeChunked and
 * logging an error, without throwing, when the written file size differs from the content length.
 */
package com.a.d;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.app.log.Log;

public final class BinaryFiles extends StreamUtils {

    private BinaryFiles() {
    }

    public static byte[] readBytes(File file) throws IOException {
        try (InputStream is = new FileInputStream(file)) {
            // The array is sized from the file length cast to int, and readNBytes fills up to that
            // size; if fewer bytes arrive, the rest of the array stays zero.
            byte[] bytes = new byte[(int) file.length()];
            is.readNBytes(bytes, 0, bytes.length);
            return bytes;
        }
    }

    public static void writeBytes(byte[] content, File file) throws IOException {
        if (content == null) {
            throw new NullPointerException("Null content for file " + file);
        }
        try (OutputStream outputStream = new FileOutputStream(file)) {
            writeChunked(content, outputStream);
        }
        if (file.length() != content.length) {
            Log.error("Incorrect file size " + file);
        }
    }

}
