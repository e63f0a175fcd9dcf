/*
 * Static helpers: one finds the directory a class was loaded from, the other reads a whole file
 * into a byte array.
 */
package com.zalrorel.viperclients.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class FileUtils {
	private FileUtils() {
	}

	/**
	 * Counts the slashes in the resource name (com/a/B gives shift 2). For a class loaded from a
	 * directory, it climbs shift+1 parents from the .class file to the class-path root. For a
	 * class inside a jar, it returns the directory holding the jar.
	 */
	public static File getClassLocation(final Class<?> cl) {
		final String name = cl.getName().replace('.', '/');
		int index = name.indexOf('/');
		int shift = 0;
		while (index > -1) {
			index = name.indexOf("/", index + 1);
			shift++;
		}
		final String fullPath = ClassLoader.getSystemResource(name + ".class").getFile();

		final int jarIndex = fullPath.indexOf(".jar!");
		if (jarIndex >= 0) {
			// For "file:/x/lib/a.jar!/com/a/B.class" the cut falls at the slash before a.jar.
			// After the "file:" prefix is removed, that gives /x/lib, with URL escapes such as %20
			// decoded.
			final int jarNameStart = fullPath.lastIndexOf('/', jarIndex);
			String path = fullPath.substring(0, jarNameStart);
			try {
				if (path.startsWith("file:")) {
					path = path.substring(5);
				}
				return new File(URLDecoder.decode(path, "UTF-8"));
			} catch (final UnsupportedEncodingException ignored) {
				return null;
			}
		}
		try {
			File path = new File(URLDecoder.decode(fullPath, "UTF-8"));
			for (int i = 0; i <= shift; i++) {
				path = path.getParentFile();
			}
			return path;
		} catch (final UnsupportedEncodingException ignored) {
			return null;
		}
	}

	/**
	 * Returns an array of file.length() bytes, filled until end of file. The stream is closed in
	 * every case, and a failure while closing is ignored.
	 */
	public static byte[] readFileBytes(final File file) throws IOException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);

			final byte[] buffer = new byte[(int) file.length()];
			in.readNBytes(buffer, 0, buffer.length);
			return buffer;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (final IOException ignored) {
				}
			}
		}
	}
}
