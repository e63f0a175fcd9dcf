package com.zalrorel.viperclients.common.util;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IoUtils {
    
    /**
     * Depth-first delete of a file or directory tree that stops at the first child that cannot be
     * deleted, leaving the rest in place. Null gives false.
     */
    public static boolean deleteRecursively(File aFile) {
        if (null == aFile) {
            return false;
        }
        if (!aFile.isDirectory()) {
            return aFile.delete();
        }
        File[] files = aFile.listFiles();
        if (null == files) {
            // If the directory cannot be listed, it still tries to delete the directory itself.
            return aFile.delete();
        }
        for (int i = 0; i < files.length; i++) {
            if (!deleteRecursively(files[i])) {
                return false;
            }
        }
        return aFile.delete();
    }

    /**
     * Deletes a directory and all its contents, including the child
     * directories and files.
     * @param dir the path of the directory to delete
     * @return true if the directory has been deleted and false if it hasn't.
     */
    public static boolean deleteAllRecursively(File dir) {
        // Unlike deleteRecursively, this keeps going after a failed child. It returns false for
        // null, for a plain file, and for a directory that cannot be listed.
        if (dir != null && dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children == null) {
                return false;
            }
            boolean recursiveDeletionWasSuccessful = true;
            for (int i = 0; i < children.length; i++) {
                recursiveDeletionWasSuccessful &= children[i].isDirectory()
                        ? deleteAllRecursively(children[i])
                        : children[i].delete();
            }
            // dir.delete runs first, so it is tried even when a child failed.
            return dir.delete() && recursiveDeletionWasSuccessful;
        } else {
            return false;
        }
    }

    /**
     * Shortcut for {@link #readAll(java.io.InputStream, byte[], boolean)}
     */
    public static byte[] readAll(InputStream stream, boolean close) throws IOException {
        return readAll(stream, new byte[10240], close);
    }

    /**
     * @param stream stream to read from
     * @param close autoclose or not
     * @return all bytes read from stream
     * @throws IOException for obvious reason
     */
    public static byte[] readAll(InputStream stream, byte[] reuse, boolean close) throws IOException {
        try {
            final List<byte[]> result = new ArrayList<byte[]>();

            int offset = 0;
            // The loop ends when read returns -1 at end of stream. A zero-length reuse buffer
            // makes read return 0 and gives an empty result.
            for (int delta = stream.read(reuse); delta > 0; delta = stream.read(reuse)) {
                // Each chunk is copied because reuse is overwritten by the next read. For example,
                // 25000 bytes through a 10240 buffer can give chunks of 10240, 10240 and 4520.
                final byte[] ress = new byte[delta];
                System.arraycopy(reuse, 0, ress, 0, delta);
                result.add(ress);
                offset += delta;
            }

            final byte[] ret = new byte[offset];
            int sofar = 0;

            //noinspection ForLoopReplaceableByForEach
            for (int i = 0, size = result.size(); i < size; i++) {
                final byte[] chunk = result.get(i);
                System.arraycopy(chunk, 0, ret, sofar, chunk.length);
                sofar += chunk.length;
            }
            return ret;
        } finally {
            // Runs whether reading succeeded or failed.
            if (close) {
                stream.close();
            }
        }
    }

    /**
     * Reads stream as zip entries to the map
     * @param stream data
     * @return parsed entry--file mapping
     * @throws IOException on read failure
     */
    public static HashMap<String, byte[]> readZip(InputStream stream) throws IOException {
        ZipInputStream zipin = null;
        try {
            zipin = new ZipInputStream(new BufferedInputStream(stream));

            final HashMap<String, byte[]> result = new HashMap<String, byte[]>();
            final byte[] buf = new byte[100*1024];          // read buffer shared by all entries

            for (ZipEntry e = zipin.getNextEntry(); e != null; e = zipin.getNextEntry())
            {
                // close is false because ZipInputStream ends reads at the end of the current
                // entry, and closing would end the whole archive. A repeated entry name replaces
                // the earlier bytes.
                result.put(e.getName(), readAll(zipin, buf, false));
            }

            return result;
        } finally {
            try {
                // Closing the zip stream closes the wrapped stream too. If wrapping failed, the
                // caller's stream is closed directly. The stream is always closed, and close
                // errors are dropped.
                if (zipin != null) {
                    zipin.close();
                } else {
                    stream.close();
                }
            } catch (Exception ingored) {
            }
        }
    }


    /**
     * Null is ignored and IOException is swallowed. Other exceptions still propagate.
     */
    public static void closeQuietly(Closeable obj) {
        if (obj == null) {
            return;
        }

        try {
            obj.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Try to find jar of the class. 
     * Actually it gives where the .class of the Class is first searched
     * 
     * @param clz the class
     * @return the jar (file) or null
     */
    public static File locateJar(Class<?> clz) {
        final String clzName = clz.getName();
        final StringBuilder sb = new StringBuilder(clzName.replace('.', '/'));
        sb.append(".class");                // e.g. com/acme/Test.class

        // The class must be visible to the system class loader, otherwise getSystemResource
        // returns null.
        final String res = ClassLoader.getSystemResource(sb.toString()).getFile();
        // e.g.  file:/C:/.../someapp-1.0-SNAPSHOT.jar!/com/acme/Test.class
        final int where = res.indexOf(".jar!");

        File result = null;
        // Only a class inside a jar gives a result; a class loaded from a directory gives null.
        if (where >= 0) {
            // Keeps everything up to and including ".jar".
            String path = res.substring(0, where + ".jar".length());
            try {
                if (path.startsWith("file:")) {
                    path = path.substring("file:".length());
                }
                // Turns escapes such as %20 back into characters; URLDecoder also turns '+' into a
                // space.
                path = URLDecoder.decode(path, "UTF-8");            // per documentation

                result = new File(path);

            } catch (UnsupportedEncodingException ex) {         // per API it never throws
            }
        }

        return result;
    }

    
    public static void storeProperties(Properties props, String description, File file) throws IOException {
        // Creates or overwrites the file.
        final FileOutputStream fstream = new FileOutputStream(file);

        try {
            props.store(fstream, description);
        } finally {
            fstream.close();
        }
    }

    
    public static Properties loadProperties(File file) throws IOException {
        final Properties ret = new Properties();

        // A missing file throws here, before the try. Once opened, the stream is closed even if
        // load fails.
        FileInputStream fstream = new FileInputStream(file);
        try {
            ret.load(fstream);
        } finally {
            closeQuietly(fstream);
        }

        return ret;
    }

}
