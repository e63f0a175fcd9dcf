/*
 * Shows a modal keystore password prompt and loops until a password is accepted. In confirm mode,
 * the two fields must match before the password is returned; a mismatch clears them, shows an
 * error and asks again. Any answer other than the first button, including closing the dialog, ends
 * the JVM with status 1.
 */
package com.zalrorel.viperclients.common;

import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public final class PasswordPrompt {

    private PasswordPrompt() {
    }

    /**
     * When twice is true, the password passed in is discarded. When it is false, a non-null
     * password is returned at once with no prompt.
     */
    public static char[] promptPassword(ResourceBundle bundle, JFrame frame, boolean twice, char[] password) {
        if (twice) {
            password = null;

            JPasswordField p1 = new JPasswordField();
            JPasswordField p2 = new JPasswordField();
            JOptionPane pane;
            while (password == null) {
                pane = new JOptionPane(new Object[] { new JLabel(bundle.getString("KeyStore_Password")), p1,
                        new JLabel(bundle.getString("label_Confirm_password")), p2 }, JOptionPane.INFORMATION_MESSAGE,
                        JOptionPane.YES_NO_OPTION);
                
                JDialog dialog = pane.createDialog(frame, bundle.getString("KeyStore_login"));
                dialog.setVisible(true);
                
                // getValue returns Integer 0 for the first button; a closed dialog gives another
                // value or null, which String.valueOf turns into "null". In both cases the result
                // differs from "0".
                if (String.valueOf(pane.getValue()).equals("0")) { 
                    // Compares through String copies of the two character arrays.
                    if (String.valueOf(p1.getPassword()).equals(String.valueOf(p2.getPassword()))) {
                        password = p1.getPassword();
                    } else {
                        // clear both fields before asking again
                        p1.setCaretPosition(0);
                        p1.setText("");

                        p2.setCaretPosition(0);
                        p2.setText("");

                        // Afterwards the loop rebuilds the pane around the same cleared fields.
                        JOptionPane.showMessageDialog(frame, bundle.getString("Psswds_not_match"),
                                bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    }

                } else {
                    System.exit(1);
                }
            }
        } else {
            // A single field is reused across attempts in this branch.
            JPasswordField p1 = new JPasswordField();

            while (password == null) {
                JOptionPane pane = new JOptionPane(new Object[] { new JLabel(bundle.getString("KeyStore_Password")),
                        p1, }, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION);
                JDialog dialog = pane.createDialog(frame, bundle.getString("KeyStore_login"));
                dialog.setVisible(true);
                if (String.valueOf(pane.getValue()).equals("0")) { 
                    password = p1.getPassword();
                } else {
                    System.exit(1);
                }
            }
        }
        return password;
    }
}
