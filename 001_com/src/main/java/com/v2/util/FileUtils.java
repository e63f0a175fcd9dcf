package com.v2.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.app.log.Log;

public final class FileUtils {

    private static final int RETRY_DELAY_MS = 300;
    private static final int MAX_RETRIES = 100;
    private static final int MAX_RENAME_RETRIES = MAX_RETRIES;
    private static final int MAX_DELETE_RETRIES = MAX_RETRIES;

    public static final int MEGABYTE = (1024 * 1024);
    public static final int KILOBYTE = 1024;
    public static final int HUNDRED_KILOBYTES = 102400;
    /**
     * The maximum size of an IO data chunk written at one step.
     */
    private static final int MAX_CHUNK_SIZE = 60 * 1024 * 1024;


    private FileUtils() {
    }

    public static boolean deleteRecursively(File file) {
        boolean deletedAll = true;
        deletedAll = deleteContents(file);
        deletedAll = deleteWithRetry(file) && deletedAll;
        return deletedAll;
    }

    public static boolean deleteContents(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return false;
        }
        boolean deletedAll = true;
        for (File file : files) {
            if (file.isDirectory()) {
                deletedAll = deletedAll & deleteRecursively(file);
            } else {
                deletedAll = deletedAll & deleteWithRetry(file);
            }
        }
        return deletedAll;
    }



    public static void copyFile(File src, File dst) throws IOException {
        FileChannel srcChannel = new FileInputStream(src).getChannel();
        FileChannel dstChannel = new FileOutputStream(dst).getChannel();
        long count = srcChannel.size();
        int jobs = (int) (count / (1024 * 1024)) + 1;
        for (int i = 0; i < jobs; i++) {
            srcChannel.transferTo((long) i * 1024 * 1024, 1024 * 1024, dstChannel);
        }
        srcChannel.close();
        dstChannel.close();
    }

    /**
     * Moves the directory src to dst, renaming it if possible, otherwise moving its entries one by one.
     *
     * @return true if success, false otherwise
     */
    public static boolean moveFolder(File src, File dst) {
        if (!src.isDirectory()) {
            Log.error("Cannot move folder because it's not a directory", src);
            return false;
        }

        // try to create parent directories
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            createDirectory(parent);
        }

        // do quick move
        if (src.renameTo(dst)) {
            return true;
        }

        if (!createDirectory(dst)) {
            Log.error("Cannot move folder because cannot create destination", dst);
            return false;
        }

        File[] files = src.listFiles();
        if (files == null) {
            Log.error("Cannot move folder", src, "because the folder cannot be listed.");
            return false;
        }
        for (File file : files) {
            if (!moveInto(file, dst)) {
                Log.error("Cannot move folder because cannot move sub file", file, "", dst);
                return false;
            }
        }

        boolean ok = deleteWithRetry(src);

        if (!ok) {
            Log.error("Cannot delete folder", src,
                    "after", MAX_DELETE_RETRIES, "retires in", MAX_DELETE_RETRIES * RETRY_DELAY_MS,
                    "milliseconds.", src.list());
        }
        return ok;
    }

    /**
     * move file into folder.
     *
     * @return true if success, false otherwise.
     */
    private static boolean moveInto(File src, File dstFolder) {
        return renameWithRetry(src, new File(dstFolder, src.getName()));
    }

    /**
     * move src to dst with retry max {@link #MAX_RENAME_RETRIES} time, sleep {@link #RETRY_DELAY_MS} between.
     * Gives up at once if dst already exists.
     */
    public static boolean renameWithRetry(File src, File dst) {
        // quick check
        boolean ok = src.renameTo(dst);
        if (ok) {
            return true;
        }
        // quick and expected failure case
        if (dst.exists()) {
            return false;
        }
        // hard failure
        int count = 0;
        while (count < MAX_RENAME_RETRIES && !ok) {
            try {
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                //ignored
            }
            ok = src.renameTo(dst);
            count++;
        }
        return ok;
    }

    /**
     * delete file. If cannot delete, retry max {@link #MAX_DELETE_RETRIES} time, sleep {@link #RETRY_DELAY_MS} between.
     */
    public static boolean deleteWithRetry(final File src) {
        // quick check
        boolean ok = src.delete();
        // hard failure
        int count = 0;
        while (count < MAX_DELETE_RETRIES && !ok) {
            try {
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
            }
            ok = src.delete();
            count++;
        }
        return ok;
    }

    public static byte[] readFileBytes(String path) throws IOException {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            inputStream.readNBytes(bytes, 0, bytes.length);
            return bytes;
        } finally {
            closeQuietly(inputStream);
        }
    }

    public static byte[] readBytes(File file) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            inputStream.readNBytes(bytes, 0, bytes.length);
            return bytes;
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Writes data to the stream in chunks of at most {@link #MAX_CHUNK_SIZE} bytes.
     */
    public static void writeChunked(byte[] data, OutputStream outputStream) throws IOException {
        if (data.length < MAX_CHUNK_SIZE) {
            outputStream.write(data);
        } else {
            for (int offset = 0; offset < data.length; ) {
                int length = Math.min(MAX_CHUNK_SIZE, data.length - offset);
                outputStream.write(data, offset, length);
                offset += length;
            }
        }
    }

    public static void writeFile(byte[] data, File file) throws IOException {
        if (data == null) throw new NullPointerException("Null content for file " + file);
        OutputStream outputStream = new FileOutputStream(file);
        try {
            writeChunked(data, outputStream);
            outputStream.flush();
        } finally {
            closeQuietly(outputStream);
        }
        if (file.length() != data.length) {
            Log.error("Incorrect file size " + file);
        }
    }

    public static byte[] readFully(InputStream in, int len) throws IOException {
        byte[] buf = new byte[len];
        int offset = 0;
        while (offset < len) {
            int len2 = in.read(buf, offset, len - offset);
            if (len2 == -1) {
                throw new EOFException("Expected " + len + " bytes but read only " + offset);
            }
            offset += len2;
        }
        return buf;
    }

    /**
     * Read the input stream fully as an array of bytes, using a read buffer of
     * {@code KILOBYTE * 10} bytes.
     *
     * @param in        the InputStream to be read.
     * @param autoClose whether the stream is closed afterwards
     * @return an array of bytes read from the input stream
     */
    public static byte[] readStream(InputStream in, boolean autoClose) throws IOException {
        return readStreamWithBuffer(in, new byte[KILOBYTE * 10], autoClose);
    }

    public static byte[] readStream(InputStream in) throws IOException {
        return readStream(in, true);
    }

    public static byte[] readStreamWithBuffer(InputStream in, byte[] readBuffer, boolean autoClose) throws IOException {
        List<byte[]> parts = new ArrayList<byte[]>();
        int totalRead = 0;

        try {
            int read = in.read(readBuffer);
            while (read > 0) {
                byte[] part = new byte[read];
                System.arraycopy(readBuffer, 0, part, 0, read);
                parts.add(part);
                totalRead += read;
                read = in.read(readBuffer);
            }
        } finally {
            if (autoClose) {
                closeQuietly(in);
            }
        }

        byte[] bytes = new byte[totalRead];
        int pos = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, bytes, pos, part.length);
            pos += part.length;
        }
        return bytes;
    }

    public static void copyStreamToFile(InputStream in, File file, int max) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] bytes = new byte[KILOBYTE * 50];
            int totalRead = 0;
            while (totalRead < max) {
                int read = in.read(bytes, 0, Math.min(bytes.length, max - totalRead));
                if (read < 0) {
                    break;
                }
                out.write(bytes, 0, read);
                totalRead += read;
            }
        } finally {
            closeQuietly(out);
        }
    }

    public static void copyStreamToFile(InputStream in, File file) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] bytes = new byte[KILOBYTE * 50];
            int read;
            while ((read = in.read(bytes)) >= 0) {
                out.write(bytes, 0, read);
            }
        } finally {
            close(out);
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] bytes = new byte[KILOBYTE * 50];
        int read;
        while ((read = in.read(bytes)) >= 0) {
            out.write(bytes, 0, read);
        }
    }

    /**
     * Closes resource quietly, log exception as INFO.
     * If {@code resource} is null, do nothing.
     * This method is to use to close resource in a {@code finally} block.
     */
    public static void closeQuietly(Closeable resource) {
        if (null == resource) {
            return;
        }
        try {
            resource.close();
        } catch (IOException e) {
            Log.info(e);
        }
    }

    /**
     * Closes resource and rethrows the exception if any occurred.
     * If {@code resource} is null, do nothing.
     *
     * @param resource the resource to close
     */
    public static void close(Closeable resource) throws IOException {
        if (null == resource) {
            return;
        }
        resource.close();
    }


    /**
     * {@link #requireDirectory(File dir) Assert all of {@code dirs} to be existing directories}.
     */
    public static void requireDirectories(File... dirs) throws FileNotFoundException {
        for (File dir : dirs) {
            requireDirectory(dir);
        }
    }

    /**
     * Assert {@code dir} to be not {@code null}, exists and to be a directory.
     */
    public static void requireDirectory(File dir) throws FileNotFoundException {
        assert null != dir;

        if (!(dir.exists() && dir.isDirectory())) {
            throw new FileNotFoundException(dir.getAbsolutePath());
        }
    }

    public static void storeProperties(Properties properties, OutputStream out, String comment) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        properties.store(baos, null);
        String payload = new String(baos.toByteArray(), "ISO-8859-1");
        payload = payload.replaceAll("", "#" + TextUtils.nullToEmpty(comment));
        out.write(payload.getBytes("ISO-8859-1"));
    }

    public static boolean createDirectory(File file) {
        // pre check
        if (file.exists() && file.isDirectory()) {
            return true;
        }
        // quick, lazy creation
        if (file.mkdir()) {
            return true;
        }
        if (file.exists() && file.isDirectory()) {
            return true;
        }
        // complicated creation
        File canon = null;
        try {
            canon = file.getCanonicalFile();
        } catch (IOException e) {
            return false; // not a valid file name, fail
        }
        File parentFile = canon.getParentFile();
        if (parentFile == null) {
            return false;
        }
        // recursively create parent
        if (!createDirectory(parentFile)) {
            return false;
        }
        // creation of parents succeed, try again creating our one
        if (canon.mkdir()) {
            return true;
        }
        int tries = 0;
        // retry a few times, checking whether the directory appeared in the meantime
        while (tries < MAX_RETRIES) {
            if (canon.exists() && canon.isDirectory()) {
                return true;
            }
            try {
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException ignored) {
            }
            if (canon.mkdir()) {
                return true;
            }
            ++tries;
        }
        Log.error("Cannot create folder", file, "after more than", MAX_RETRIES, "attempts in more than", MAX_RETRIES * RETRY_DELAY_MS, "milliseconds.");
        return false;
    }

}
