package com.zalrorel.message;

import com.zalrorel.message.config.ArchiveSettings;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Settings dialog of the lightweight edition. It edits only the values of defaults.xml (sender ID,
 * its input folder, the log folder) and the URL of the sender's gateway, and builds the AppConfig
 * as ArchiveSettings.createSettings does from defaults.xml.
 */
public class ConfigDialog extends SettingsDialog {
	static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);

	private final JTextField senderIdField = new JTextField(30);
	private final JTextField inputFolderField = new JTextField(30);
	private final JTextField logFolderField = new JTextField(30);
	private final JTextField gatewayUrlField = new JTextField(30);
	/**
	 * The configuration last applied; its senders hand their document counter and exchanged keys on
	 * to the built result.
	 */
	private AppConfig loaded;

	public ConfigDialog(Frame parent, String title, boolean modal) {
		super(parent, title, modal);
		JPanel fieldsPanel = new JPanel(new GridBagLayout());
		fieldsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		addRow(fieldsPanel, 0, "label_Sender_ID", senderIdField, false);
		addRow(fieldsPanel, 1, "label_Local_path", inputFolderField, true);
		addRow(fieldsPanel, 2, "label_Log_Path", logFolderField, true);
		addRow(fieldsPanel, 3, "URL", gatewayUrlField, false);

		JButton okButton = new JButton(bundle.getString("jButton1_Text"), Icons.applyIcon);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Set before hiding, so it is in place when the modal setVisible(true) returns.
				accepted = true;
				setVisible(false);
			}
		});
		JButton cancelButton = new JButton(bundle.getString("jButtonCancel_Text"), Icons.cancelIcon);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				accepted = false;
				setVisible(false);
			}
		});
		JPanel selectPanel = new JPanel(new GridLayout(1, 0, 2, 0));
		selectPanel.add(okButton);
		selectPanel.add(cancelButton);
		JPanel bottomPanel = new JPanel();
		bottomPanel.add(selectPanel);

		getContentPane().add(fieldsPanel, BorderLayout.NORTH);
		getContentPane().add(bottomPanel, BorderLayout.SOUTH);
	}

	private void addRow(JPanel panel, int row, String labelKey, final JTextField field, boolean browse) {
		panel.add(new JLabel(bundle.getString(labelKey), SwingConstants.RIGHT), new GridBagConstraints(0, row, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));
		panel.add(field, new GridBagConstraints(1, row, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 15, 2, 0), 0, 0));
		if (browse) {
			JButton browseButton = new JButton(bundle.getString("label_Browse"), Icons.browseIcon);
			browseButton.setMargin(new Insets(0, 0, 0, 0));
			browseButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JFileChooser chooser = new JFileChooser();
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					chooser.setCurrentDirectory(new File(field.getText()));
					if (chooser.showOpenDialog(ConfigDialog.this) == JFileChooser.APPROVE_OPTION)
						field.setText(chooser.getSelectedFile().getAbsolutePath());
				}
			});
			panel.add(browseButton, new GridBagConstraints(2, row, 1, 1, 0, 0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 3, 2, 0), 0, 0));
		}
	}

	@Override
	void applyResult(AppConfig config) {
		loaded = config;
		ArchiveRequest sender = config.getSenders().isEmpty() ? null : config.getSenders().get(0);
		senderIdField.setText(sender == null ? "" : sender.senderId);
		inputFolderField.setText(sender == null ? "" : sender.folder);
		logFolderField.setText(config.getLogPath());
		// The sender's gateway is named by the part of the sender ID before '_'.
		String senderId = senderIdField.getText();
		Credentials gateway = senderId.indexOf('_') < 0 ? null
				: config.getGateways().get(senderId.substring(0, senderId.indexOf('_')));
		gatewayUrlField.setText(gateway == null ? "" : gateway.getPassword());
	}

	@Override
	AppConfig buildResult() throws Exception {
		String senderId = senderIdField.getText().trim();
		AppConfig result = ArchiveSettings.createSettings(senderId.equals("") ? null : senderId,
				inputFolderField.getText(), logFolderField.getText());
		// The same sender keeps its next document number and the gateways it has exchanged keys
		// with, or it would restart its numbering and repeat the key exchange.
		for (ArchiveRequest sender : result.getSenders()) {
			for (ArchiveRequest old : loaded.getSenders()) {
				if (sender.senderId.equals(old.senderId)) {
					sender.nextDocumentId = old.nextDocumentId;
					sender.exchangedGateways.addAll(old.exchangedGateways);
				}
			}
		}
		// An empty URL keeps the one createSettings knows for the gateway.
		String url = gatewayUrlField.getText().trim();
		if (!url.equals("")) {
			for (Credentials gateway : result.getGateways().values())
				gateway.setPassword(url);
		}
		return result;
	}
}
