package com.zalrorel.message;

import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class GatewayPanel extends JPanel {

	static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
	JTextField gatewayIdField = new JTextField();
	JTextField urlField = new JTextField();
	
	public GatewayPanel() {

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);

		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);

		JLabel gatewayIdLabel = new JLabel(bundle.getString("Gateway_ID_"), JLabel.RIGHT);
		JLabel urlLabel = new JLabel(bundle.getString("URL"), JLabel.RIGHT);
		// Gives the shared label column a preferred width of at least 70 pixels.
		urlLabel.setPreferredSize(new Dimension(70, 12));

		// The remaining components are added to the panel by GroupLayout when they are placed in
		// its groups.
		add(gatewayIdLabel);

		// Widens the URL field to 300 pixels while keeping its natural height.
		urlField.setPreferredSize(new Dimension(300, (int)urlField.getPreferredSize().getHeight()));
		urlField.setText("http://");

		GroupLayout.SequentialGroup layHorizontal = layout.createSequentialGroup();

		layHorizontal.addGroup(layout.createParallelGroup().addComponent(gatewayIdLabel, GroupLayout.Alignment.TRAILING).addComponent(
				urlLabel, GroupLayout.Alignment.TRAILING));
		layHorizontal.addGroup(layout.createParallelGroup().addComponent(gatewayIdField).addComponent(urlField));

		layout.setHorizontalGroup(layHorizontal);

		GroupLayout.SequentialGroup layVertical = layout.createSequentialGroup();
		layVertical.addGroup(layout.createParallelGroup().addComponent(gatewayIdLabel).addComponent(gatewayIdField));
		layVertical.addGroup(layout.createParallelGroup().addComponent(urlLabel).addComponent(urlField));

		layout.setVerticalGroup(layVertical);

	}
}
