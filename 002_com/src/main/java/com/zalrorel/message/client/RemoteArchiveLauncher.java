package com.zalrorel.message.client;

import com.zalrorel.message.Message;
import com.zalrorel.message.RemoteArchiveProxy;
import com.zalrorel.message.auth.Credentials;
import com.zalrorel.message.auth.LoginStatus;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launches client archive.
 */
public class RemoteArchiveLauncher {
	private static Logger logger = LoggerFactory.getLogger(RemoteArchiveLauncher.class);

	/**
	 * Authenticates and launches archive GUI.
	 * @param host calling frame
	 * @param in server output
	 * @param out server input
	 * @param locale UI language
	 */
	@SuppressWarnings("resource")
	public void launch(JFrame host, ObjectInputStream in, ObjectOutputStream out, Locale locale) {
		Locale.setDefault(locale);
		Message.locale = locale;
		ResourceBundle res = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", locale);

		try {
			JTextField userField = new JTextField();
			JPasswordField passwordField = new JPasswordField();
			Object[] loginData = {
				res.getString("Username"),
				userField,
				res.getString("Password"),
				passwordField,
			};

			LoginStatus status = (LoginStatus) in.readObject();
			while (status.isFailed()) {
				if (JOptionPane.showConfirmDialog(host, loginData, res.getString("title_Authentication"), //$NON-NLS-1$
					JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
						return;

				out.writeObject(new Credentials(userField.getText(), new String(passwordField.getPassword())));
				out.flush();

				status = (LoginStatus) in.readObject();
				if (status.isFailed()) {
					JOptionPane.showMessageDialog(host, res.getString("Error_incorrect_user"),
							res.getString("Error"), JOptionPane.ERROR_MESSAGE);
				}
			}

			ArchiveFrame archiveFrame = new ArchiveFrame(res.getString("Archive")); //$NON-NLS-1$
			archiveFrame.setIconImage(host.getIconImage());
			archiveFrame.setContent(new RemoteArchiveProxy(in, out));
			host.setVisible(false);
			archiveFrame.setVisible(true);
		} catch (Exception ex) {
			logger.error("Connection rejected", ex);
			JOptionPane.showMessageDialog(host, res.getString("Connection_rejected"), res.getString("Archive"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
			throw new RuntimeException(res.getString("Connection_rejected")); //$NON-NLS-1$
		}
	}
}
