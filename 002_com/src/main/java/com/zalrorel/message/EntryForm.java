package com.zalrorel.message;

import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * One allowed-host entry: IP, netmask, senders and comments, with the labels of the IpAccessDialog
 * table columns.
 */
public class EntryForm extends JPanel {

	static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
	public JTextField ipField = new JTextField(20);
	public JTextField netmaskField = new JTextField(20);
	public JTextField sendersField = new JTextField(20);
	public JTextField commentsField = new JTextField(20);

	public EntryForm() {
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);

		JLabel ipLabel = new JLabel("IP", JLabel.RIGHT);
		JLabel netmaskLabel = new JLabel("Netmask", JLabel.RIGHT);
		JLabel sendersLabel = new JLabel(bundle.getString("label_Senders"), JLabel.RIGHT);
		JLabel commentsLabel = new JLabel(bundle.getString("label_Comments"), JLabel.RIGHT);

		// Labels form one right-aligned column and the fields a second; each row pairs a label
		// with its field.
		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
						.addComponent(ipLabel).addComponent(netmaskLabel)
						.addComponent(sendersLabel).addComponent(commentsLabel))
				.addGroup(layout.createParallelGroup()
						.addComponent(ipField).addComponent(netmaskField)
						.addComponent(sendersField).addComponent(commentsField)));
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(ipLabel).addComponent(ipField))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(netmaskLabel).addComponent(netmaskField))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(sendersLabel).addComponent(sendersField))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(commentsLabel).addComponent(commentsField)));
	}
}
