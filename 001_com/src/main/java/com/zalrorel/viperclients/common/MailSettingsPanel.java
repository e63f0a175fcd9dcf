/*
 * Builds the mail-to-administrator section of a settings form inside a caller's GridBagLayout
 * panel and moves a MailSettings in and out of its controls. layoutPanel must run first, since it
 * creates the check box and fields that setSettings, getSettings and the check box listener use;
 * calling those earlier throws NullPointerException. The section takes five grid rows from the
 * given start row, the number getRowCount reports, so callers can place their next rows after it.
 */
package com.zalrorel.viperclients.common;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MailSettingsPanel {

    private final ResourceBundle bundle;

    public MailSettingsPanel(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * The panel must already use a GridBagLayout, or the cast throws. Rows startRow and startRow+1
     * hold spacers, startRow+2 the check box, address label and field, startRow+3 the server label
     * and field, and startRow+4 a spacer. With startRow 3 that is rows 3 to 7.
     */
    public void layoutPanel(JPanel panel, int startRow) {
        GridBagLayout l = (GridBagLayout) panel.getLayout();
        GridBagConstraints c = new GridBagConstraints();

        // JCheckBox sendCheckBox
        sendCheckBox = new JCheckBox(bundle.getString("label_Send"));
        sendCheckBox.setHorizontalTextPosition(AbstractButton.RIGHT);
        sendCheckBox.setMargin(new Insets(0, 0, 0, 0));
        // Toggling the box enables or locks the address and server inputs at once.
        sendCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateFieldStates();
            }
        });
        sendCheckBox.setOpaque(true);
        JCheckBox _tmpCheckBox = sendCheckBox;
        // One constraints object is reused for every component, so each field is set again each
        // time. setConstraints copies the object, and any field left out would carry the previous
        // component's value over.
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = startRow + 2;
        // The 20-pixel left inset indents the controls inside the titled border.
        c.insets = new Insets(2, 20, 2, 2);
        c.ipadx = 0;
        c.ipady = 0;
        c.weightx = 0f;
        c.weighty = 0f;
        panel.add(_tmpCheckBox);
        l.setConstraints(_tmpCheckBox, c);

        // JLabel mailAddressLabel
        mailAddressLabel = new JLabel(bundle.getString("label_Mail_address"));
        mailAddressLabel.setOpaque(true);
        JLabel _tmpLabel = mailAddressLabel;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.NONE;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.gridx = 1;
        c.gridy = startRow + 2;
        c.insets = new Insets(2, 20, 2, 2);
        c.ipadx = 0;
        c.ipady = 0;
        c.weightx = 0f;
        c.weighty = 0f;
        panel.add(_tmpLabel);
        l.setConstraints(_tmpLabel, c);

        // JTextField mailAddressField
        mailAddressField = new JTextField();
        mailAddressField.setMargin(new Insets(0, 0, 0, 0));
        mailAddressField.setOpaque(true);
        JTextField _tmpTextField = mailAddressField;
        c.anchor = GridBagConstraints.WEST;
        // The field fills the rest of the row and, with weightx 1, takes any extra width. ipadx
        // adds 200 pixels to its minimum width, so an empty field still shows wide.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridheight = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx = 2;
        c.gridy = startRow + 2;
        c.insets = new Insets(2, 2, 2, 8);
        c.ipadx = 200;
        c.ipady = 0;
        c.weightx = 1.0f;
        c.weighty = 0f;
        panel.add(_tmpTextField);
        l.setConstraints(_tmpTextField, c);

        // JLabel mailServerLabel
        mailServerLabel = new JLabel(bundle.getString("label_Mail_server"));
        mailServerLabel.setOpaque(true);
        _tmpLabel = mailServerLabel;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.NONE;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.gridx = 1;
        c.gridy = startRow + 3;
        c.insets = new Insets(2, 20, 2, 2);
        c.ipadx = 0;
        c.ipady = 0;
        c.weightx = 0f;
        c.weighty = 0f;
        panel.add(_tmpLabel);
        l.setConstraints(_tmpLabel, c);

        // JTextField mailServerField
        mailServerField = new JTextField();
        mailServerField.setMargin(new Insets(0, 0, 0, 0));
        mailServerField.setOpaque(true);
        _tmpTextField = mailServerField;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridheight = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx = 2;
        c.gridy = startRow + 3;
        c.insets = new Insets(2, 2, 2, 8);
        c.ipadx = 200;
        c.ipady = 0;
        c.weightx = 1.0f;
        c.weighty = 0f;
        panel.add(_tmpTextField);
        l.setConstraints(_tmpTextField, c);

        // JLabel spaceLabel
        JLabel spaceLabel = new JLabel("  ");
        // Blank labels give rows startRow, startRow+1 and startRow+4 a text height, leaving space
        // above and below the inputs inside the border.
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.NONE;
        c.gridheight = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx = 0;
        c.gridy = startRow;
        c.insets = new Insets(2, 2, 2, 2);
        c.ipadx = 0;
        c.ipady = 0;
        c.weightx = 0f;
        c.weighty = 0f;
        panel.add(spaceLabel);
        l.setConstraints(spaceLabel, c);

        spaceLabel = new JLabel("  ");
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.NONE;
        c.gridheight = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx = 0;
        c.gridy = startRow + 1;
        c.insets = new Insets(2, 2, 2, 2);
        c.ipadx = 0;
        c.ipady = 0;
        c.weightx = 0f;
        c.weighty = 0f;
        panel.add(spaceLabel);
        l.setConstraints(spaceLabel, c);

        spaceLabel = new JLabel("  ");
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.NONE;
        c.gridheight = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx = 0;
        c.gridy = startRow + 4;
        c.insets = new Insets(2, 2, 2, 2);
        c.ipadx = 0;
        c.ipady = 0;
        c.weightx = 0f;
        c.weighty = 0f;
        panel.add(spaceLabel);
        l.setConstraints(spaceLabel, c);

        // JPanel mailSettingsHolder
        JPanel _tmpHolder = new JPanel(new BorderLayout());
        // The titled border panel spans rows startRow+1 to startRow+4 and every column. It is
        // added after the inputs, and Swing paints later-added children beneath earlier ones, so
        // the border frames the controls instead of covering them.
        _tmpHolder.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(
                SystemColor.controlText, 1),
                bundle.getString("label_Mail_to_administrator")));
        _tmpHolder.setOpaque(false);
        JPanel _tmpContainer = _tmpHolder;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.BOTH;
        c.gridheight = 4;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx = 0;
        c.gridy = startRow + 1;
        c.insets = new Insets(0, 0, 0, 0);
        c.ipadx = 0;
        c.ipady = 0;
        c.weightx = 1.0f;
        c.weighty = 1.0f;
        panel.add(_tmpContainer);
        l.setConstraints(_tmpContainer, c);
    }

    /**
     * Must match the rows layoutPanel fills, startRow through startRow+4.
     */
    public int getRowCount() {
        return 5;
    }

    private JCheckBox sendCheckBox;
    private JLabel mailAddressLabel;
    private JTextField mailAddressField;
    private JLabel mailServerLabel;
    private JTextField mailServerField;

    /**
     * Ends by syncing editability, because setSelected does not fire the check box's action
     * listener.
     */
    public void setSettings(MailSettings mailSettings) {
        sendCheckBox.setSelected(mailSettings.isSendToAdmin());
        mailAddressField.setText(mailSettings.getMailAddress());
        mailServerField.setText(mailSettings.getMailServer());
        updateFieldStates();
    }

    /**
     * Returns a new object on each call. Address and server text are trimmed, so surrounding
     * spaces never reach the mailer.
     */
    public MailSettings getSettings() {
        MailSettings mailSettings = new MailSettings();
        mailSettings.setSendToAdmin(sendCheckBox.isSelected());
        mailSettings.setMailAddress(mailAddressField.getText().trim());
        mailSettings.setMailServer(mailServerField.getText().trim());
        return mailSettings;

    }

    /**
     * Labels are disabled, but fields are only made non-editable, so stored values stay readable
     * and selectable while sending is off.
     */
    private void updateFieldStates() {
        boolean send = sendCheckBox.isSelected();
        mailAddressLabel.setEnabled(send);
        mailAddressField.setEditable(send);
        mailServerLabel.setEnabled(send);
        mailServerField.setEditable(send);
    }
}
