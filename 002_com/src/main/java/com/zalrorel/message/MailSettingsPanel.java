/*
 * A form panel for MailSettings: a "send" checkbox beside a mail address field and a mail server
 * field. setSettings fills the controls from a settings object. getSettings builds a new
 * MailSettings from the current control values. updateEnabledState keeps the labels and fields in
 * step with the checkbox, both when the user clicks it and after setSettings.
 */
package com.zalrorel.message;

import com.zalrorel.viperclients.common.MailSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class MailSettingsPanel extends JPanel {
    private final ResourceBundle bundle;

    private JCheckBox sendCheckBox;
    private JLabel addressLabel;
    private JTextField addressField;
    private JLabel serverLabel;
    private JTextField serverField;

    public MailSettingsPanel(ResourceBundle bundle) {
        this.bundle = bundle;
        buildUi();
    }

    private void buildUi() {
        sendCheckBox = new JCheckBox(bundle.getString("label_Send"));
        sendCheckBox.setHorizontalTextPosition(SwingConstants.RIGHT);
        // Runs only on user clicks. The programmatic setSelected in setSettings fires no
        // ActionEvent, which is why setSettings calls updateEnabledState itself.
        sendCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateEnabledState();
            }
        });
        addressLabel = new JLabel(bundle.getString("label_Mail_address"));
        addressLabel.setOpaque(true);
        addressField = new JTextField();
        serverLabel = new JLabel(bundle.getString("label_Mail_server"));
        serverField = new JTextField();

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // Horizontally there are three columns: the checkbox, the two labels, then the two fields,
        // which stretch with the panel.
        GroupLayout.SequentialGroup horizontalGroup = layout.createSequentialGroup();
        layout.setHorizontalGroup(horizontalGroup);
        horizontalGroup.addComponent(sendCheckBox);
        horizontalGroup.addGroup(layout.createParallelGroup()
                .addComponent(addressLabel)
                .addComponent(serverLabel));
        horizontalGroup.addGroup(layout.createParallelGroup()
                .addComponent(addressField)
                .addComponent(serverField));

        GroupLayout.SequentialGroup verticalGroup = layout.createSequentialGroup();
        layout.setVerticalGroup(verticalGroup);
        // The first row aligns the checkbox with the address label and field. PREFERRED_SIZE as
        // the maximum stops the address field from growing taller than one line. The server row
        // leaves the checkbox column empty.
        verticalGroup.addGroup(layout.createParallelGroup()
                .addComponent(sendCheckBox)
                .addComponent(addressLabel, GroupLayout.Alignment.CENTER)
                .addComponent(addressField, GroupLayout.Alignment.CENTER,
                        GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
        verticalGroup.addGroup(layout.createParallelGroup()
                .addComponent(serverLabel)
                .addComponent(serverField));
    }

    public void setSettings(MailSettings settings) {
        sendCheckBox.setSelected(settings.isSendToAdmin());
        addressField.setText(settings.getMailAddress());
        serverField.setText(settings.getMailServer());
        updateEnabledState();
    }

    /**
     * Returns a new object on each call with trimmed address and server. The text is kept even
     * when sending is switched off.
     */
    public MailSettings getSettings() {
        MailSettings settings = new MailSettings();
        settings.setSendToAdmin(sendCheckBox.isSelected());
        settings.setMailAddress(addressField.getText().trim());
        settings.setMailServer(serverField.getText().trim());
        return settings;
    }

    /**
     * Fields are made read-only rather than disabled, so their text stays visible while the labels
     * are greyed out.
     */
    private void updateEnabledState() {
        boolean enabled = sendCheckBox.isSelected();
        addressLabel.setEnabled(enabled);
        addressField.setEditable(enabled);
        serverLabel.setEnabled(enabled);
        serverField.setEditable(enabled);
    }
}
