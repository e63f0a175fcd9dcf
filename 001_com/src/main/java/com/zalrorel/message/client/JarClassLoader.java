/*
 * Keeps the entries of jar archives given as byte arrays in memory, keyed by entry path, and
 * serves them as classes and resources. Call loadJar before any lookup. ClassLoader.loadClass asks
 * the parent first and falls back to findClass, which maps a class name to its entry path and
 * defines the class from the stored bytes. getResourceAsStream reads only the stored entries and
 * does not consult the parent.
 */
package com.zalrorel.message.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class JarClassLoader extends ClassLoader {
    /**
     * The keys are entry paths such as "a/b/C.class". The map only grows: each loadJar call adds
     * entries or replaces them, and nothing removes them.
     */
    private final Map<String, byte[]> entries;

    public JarClassLoader(ClassLoader parent) {
        super(parent);
        entries = new HashMap<String, byte[]>();
    }

    /**
     * Errors are printed and rethrown as IllegalArgumentException. Entries read before a failure
     * stay loaded. A later jar with the same entry name overwrites the earlier bytes.
     */
    public void loadJar(byte[] zipData) {
        try {
            JarInputStream inputJar = new JarInputStream(new ByteArrayInputStream(zipData)); //prepare stream to read though zipfile
            // The 10 KB buffer is reused for every read; each chunk is copied out, so later reads
            // cannot overwrite bytes already stored.
            byte[] buf = new byte[10 * 1024];
            JarEntry entry = inputJar.getNextJarEntry();
            while (entry != null) {
                String name = entry.getName();
                try {
                    // break entry into smaller chunks
                    List<byte[]> entryList = new ArrayList<byte[]>();
                    int size = 0;
                    // JarInputStream.read returns bytes of the current entry only and returns -1
                    // at its end. For example, a 25,000-byte entry read in full chunks gives
                    // 10240, 10240 and 4520.
                    int chunkSize = inputJar.read(buf);
                    while (chunkSize > 0) {
                        byte[] slot = new byte[chunkSize];
                        System.arraycopy(buf, 0, slot, 0, chunkSize);
                        entryList.add(slot);
                        size += chunkSize;
                        chunkSize = inputJar.read(buf);
                    }
                    // merge chunks into single big array
                    byte[] result = new byte[size];
                    int pter = 0;
                    for (int ix = 0; ix < entryList.size(); ix++) {
                        byte[] slot = entryList.get(ix);
                        System.arraycopy(slot, 0, result, pter, slot.length);
                        pter += slot.length;
                    }

                    entries.put(name, result);
                }
                catch (Exception de) {
                    System.out.println(de);
                    // The outer catch also catches this and wraps it in an
                    // IllegalArgumentException, so callers see only that type.
                    throw new IllegalStateException("Cannot read jar entry " + name, de);
                }
                entry = inputJar.getNextJarEntry();
            }
            inputJar.close();
        }
        catch (Throwable ex) {
            ex.printStackTrace(System.out);
            throw new IllegalArgumentException("Cannot load jar", ex);
        }
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        // The name must match an entry path exactly. A missing entry gives null.
        byte[] res = this.entries.get(name);
        if (res == null) {
            return null;
        }
        return new ByteArrayInputStream(res);
    }

    @Override
    protected Class<?> findClass(String cls) throws ClassNotFoundException {
        // For example, "com.x.Foo" becomes "com/x/Foo.class".
        String name = cls.replace('.', '/').concat(".class");
        byte[] claz = entries.get(name);
        if (claz == null) {
            throw new ClassNotFoundException("Class:" + cls + " not found");
        }
        else {
            return defineClass(cls, claz, 0, claz.length);
        }
    }
}
