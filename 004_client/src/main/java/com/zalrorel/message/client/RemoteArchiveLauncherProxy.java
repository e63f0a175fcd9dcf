/*
 * Starts the remote archive launcher only when the running JVM's major version is at least 7. The
 * launcher class is loaded and its launch method called by reflection, so it is only touched after
 * the version check passes. Older or unreadable versions get a localized error dialog instead.
 */
package com.zalrorel.message.client;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class RemoteArchiveLauncherProxy {

	private static final int MIN_JAVA_VERSION = 7;
	public void launch(final JFrame parent, final ObjectInputStream in, final ObjectOutputStream out, final Locale locale) throws Exception {
		if (getMajorJavaVersion() >= MIN_JAVA_VERSION) {
			final Class c = Class.forName("com.zalrorel.message.client.RemoteArchiveLauncher");
			final Object o = c.newInstance();
			final Method m = c.getMethod("launch", JFrame.class, ObjectInputStream.class, ObjectOutputStream.class, Locale.class);
			// An exception thrown inside launch arrives wrapped in an InvocationTargetException.
			m.invoke(o, parent, in, out, locale);
		}
		else {
            Locale.setDefault(locale);
            final ResourceBundle res = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", locale, getClass().getClassLoader());
			JOptionPane.showMessageDialog(parent, res.getString("Error_remote_archive_jvm_upgrade"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns the major number from java.version, or 0 if the property is absent, empty or cannot
	 * be parsed.
	 */
	private int getMajorJavaVersion() {
		int retVal = 0;
		String javaVer = System.getProperty("java.version");
		if (javaVer != null && !javaVer.isEmpty()) {
			StringTokenizer tokenizer = new StringTokenizer(javaVer, ".");
			try {
				// old versions look like "1.x.y", newer ones like "x.y.z"
				String first = tokenizer.nextToken();
				// For "1.8.0_292" the first token is "1", so the second token gives 8; for
				// "11.0.2" the first token gives 11.
				if (!"1".equals(first)) {
					retVal = Integer.parseInt(first);
				}
				else {
					String num = tokenizer.nextToken();
					retVal = Integer.parseInt(num);
				}
			}
			catch (Exception ex) {
				// Zero is below MIN_JAVA_VERSION, so a version that cannot be parsed leads to the
				// upgrade dialog.
				retVal = 0;
			}
		}
		return retVal;
	}
	
}
