package com.zalrorel.message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class GatewayPanel  extends JPanel {
  /**
   * Loaded once when the class initializes, so the value of Message.locale at that moment fixes
   * every label; a missing key throws from getString.
   */
  static ResourceBundle messages = ResourceBundle.getBundle(
      "com.zalrorel.message.MessageRes", Message.locale);

  JTextField gatewayIdField = new JTextField();
  JTextField urlField = new JTextField();
  JTextField backupUrlField = new JTextField();

  public GatewayPanel() {
    super();
    setLayout(new BorderLayout());
    JPanel panel = new JPanel(new BorderLayout(3, 0));
    TitledBorder border = new TitledBorder(
      BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)),
      messages.getString("Identification"));
    panel.setBorder(border);
    panel.add(new JLabel(messages.getString("Gateway_ID_") , JLabel.RIGHT), BorderLayout.WEST);
    panel.add(gatewayIdField, BorderLayout.CENTER);
    add(panel, BorderLayout.NORTH);
    panel =  new JPanel(new BorderLayout(3, 0));
    border = new TitledBorder(
      BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)),
      messages.getString("Connection_protocol"));
    panel.setBorder(border);

    JPanel p1 = new JPanel(new BorderLayout());
    JLabel lb = new JLabel(messages.getString("URL"), JLabel.RIGHT);
    // The 70-pixel label width is also used for the backup label, so both field rows line up.
    lb.setPreferredSize(new Dimension(70, 12));
    p1.add(lb, BorderLayout.WEST);
    // Fixes the width at 300 and keeps the field's own preferred height.
    urlField.setPreferredSize(new Dimension(300, 
          (int)urlField.getPreferredSize().getHeight()));
    urlField.setText("http://");
    p1.add(urlField, BorderLayout.CENTER);
    panel.add(p1, BorderLayout.CENTER);

    p1 = new JPanel(new BorderLayout());
    lb = new JLabel("Backup URL", JLabel.RIGHT);
    p1.add(lb, BorderLayout.WEST);
    lb.setPreferredSize(new Dimension(70, 12));
    // Takes urlField's preferred height, so both rows share one height.
    backupUrlField.setPreferredSize(new Dimension(300, 
          (int)urlField.getPreferredSize().getHeight()));
    p1.add(backupUrlField, BorderLayout.CENTER);
    panel.add(p1, BorderLayout.SOUTH);

    add(panel, BorderLayout.CENTER);
  }
}
