/*
 * Handles dialog requests from the remote archive. One overload sets the default locale and shows
 * a localized message box. The other passes the streams and the requested locale to
 * RemoteArchiveLauncherProxy to start the launch.
 */
package com.zalrorel.message.client;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class DlgProxy {

    public void doit(final RemoteArchiveViewer JMainFrame, final ObjectInputStream in, final ObjectOutputStream out,
            final String language, final String country) {

        // initialize the locale
        final Locale l = new Locale(language, country);
        // Changing the default locale affects later lookups in the JVM that do not give their own
        // locale.
        Locale.setDefault(l);
        ResourceBundle res = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", l);

        JOptionPane.showMessageDialog(JMainFrame, res.getString("Remote_updated"), res.getString("Archive"),
                JOptionPane.ERROR_MESSAGE);
    }

	public void doit(RemoteArchiveViewer remoteArchiveViewer, Socket s, final ObjectInputStream in, final ObjectOutputStream out,
			final String language, final String country) throws Exception {
		RemoteArchiveLauncherProxy proxy = new RemoteArchiveLauncherProxy();
		// Exceptions from the launcher propagate to the caller.
		proxy.launch(remoteArchiveViewer, in, out, new Locale(language, country));
	}	
}
