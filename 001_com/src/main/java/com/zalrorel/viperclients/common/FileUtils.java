/*
 * Helpers for finding the directory a class was loaded from, whether a jar's directory or a
 * class-path root, and for reading a whole file into memory.
 */
package com.zalrorel.viperclients.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

public final class FileUtils {

    private FileUtils() {}

    public static File getClassLocation(Class<?> cls) {
        // size counts the slashes in the binary name, which is the package depth; for "a.b.C" the
        // path is "a/b/C" and size is 2.
        String loc = cls.getName().replace('.', '/');
        int pos = loc.indexOf('/'), size = 0;
        while (pos > -1) {
            pos = loc.indexOf("/", pos + 1);
            size++;
        }
        URL url = ClassLoader.getSystemResource(loc + ".class");
        String urlPath = url.getFile();
        File ret = null;
        // Inside a jar, the path is cut at the last '/' before ".jar!" to get the jar's directory;
        // "file:/opt/lib/x.jar!/a/b/C.class" becomes "/opt/lib".
        int ind = urlPath.indexOf(".jar!");
        if (ind >= 0) {
            urlPath = urlPath.substring(0, urlPath.lastIndexOf('/', ind));
            try {
                if (urlPath.startsWith("file:"))
                    urlPath = urlPath.substring(5);
                ret = new File(URLDecoder.decode(urlPath, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            try {
                ret = new File(URLDecoder.decode(urlPath, "UTF-8"));
                // The loop runs size + 1 times: once to leave the .class file and once per package
                // level; "/cls/a/b/C.class" with size 2 climbs to "/cls".
                for (int i = 0; i <= size; i++)
                    ret = ret.getParentFile();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static byte[] readBytes(File file) throws IOException {
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            // The buffer is sized from the file length cast to int.
            byte res[] = new byte[(int) file.length()];
            fis.readNBytes(res, 0, res.length);
            return res;
        } finally {
            // Errors from close are swallowed, so only open and read failures reach the caller.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {}
            }
        }
    }

}
