package com.zalrorel.viperclients.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * Connect and read timeouts of the gateway connections, in milliseconds; 0 means no timeout.
 * The limits are those TimeoutSettings.load keeps to.
 */
public class NetworkSettingsPanel extends JPanel {
    private final JSpinner connectTimeoutField = new JSpinner(new SpinnerNumberModel(0, 0, 300000, 1000));
    private final JSpinner readTimeoutField = new JSpinner(new SpinnerNumberModel(0, 0, 300000, 1000));

    public NetworkSettingsPanel(ResourceBundle bundle) {
        super(new GridBagLayout());
        Insets insets = new Insets(2, 3, 2, 3);
        add(new JLabel(bundle.getString("label_Connect_timeout"), SwingConstants.RIGHT),
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 0, 0));
        add(connectTimeoutField,
            new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        add(new JLabel(bundle.getString("label_Read_timeout"), SwingConstants.RIGHT),
            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 0, 0));
        add(readTimeoutField,
            new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
    }

    /**
     * A new object on each call, so it can be kept as a snapshot while the fields are edited.
     */
    public TimeoutSettings getSettings() {
        TimeoutSettings settings = new TimeoutSettings();
        settings.setConnectTimeout(((Number) connectTimeoutField.getValue()).intValue());
        settings.setReadTimeout(((Number) readTimeoutField.getValue()).intValue());
        return settings;
    }

    public void setSettings(TimeoutSettings settings) {
        connectTimeoutField.setValue(settings.getConnectTimeout());
        readTimeoutField.setValue(settings.getReadTimeout());
    }
}
