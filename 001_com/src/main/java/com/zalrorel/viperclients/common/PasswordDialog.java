/*
 * Shows a modal change-password dialog over a parent frame and returns the new password, or null
 * if the user backs out. changePassword keeps reopening the same three password fields until the
 * current entry matches the password passed in and the new entry equals its confirmation. After
 * each failed try it clears all three fields and shows an error.
 */
package com.zalrorel.viperclients.common;

import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public final class PasswordDialog {

    private PasswordDialog() {
    }

    public static char[] changePassword(JFrame parent, ResourceBundle bundle, char[] oldPassword) {
        char[] newPassword = null;
        JPasswordField currentPswd = new JPasswordField();
        JPasswordField newPswd = new JPasswordField();
        JPasswordField retypePswd = new JPasswordField();

        String errorMessage;
        while (newPassword == null) {
            JOptionPane pane = new JOptionPane(
                    new Object[]{
                        new JLabel(bundle.getString("label_Current_password")),
                        currentPswd,
                        new JLabel(bundle.getString("label_New_password")),
                        newPswd,
                        new JLabel(bundle.getString("label_Confirm_password")),
                        retypePswd
                    },
                    JOptionPane.INFORMATION_MESSAGE,
                    JOptionPane.YES_NO_OPTION);
            JDialog dialog = pane.createDialog(parent, bundle.getString("label_Change_passwd"));
            dialog.setVisible(true);
            // The YES option yields the Integer 0, which prints as "0". NO, closing the window or
            // a null value all become other strings and end the dialog with null.
            String result = String.valueOf(pane.getValue());
            if (!result.equals("0")) {
                // anything except the first option
                return null;
            }
            errorMessage = null;
            // The comparison goes through String.valueOf, so oldPassword must not be null. An
            // empty new password typed twice passes and is returned as an empty array.
            if (String.valueOf(currentPswd.getPassword()).equals(String.valueOf(oldPassword))) {
                if (String.valueOf(newPswd.getPassword()).equals(String.valueOf(retypePswd.getPassword()))) {
                    newPassword = newPswd.getPassword();
                } else {
                    errorMessage = bundle.getString("Psswds_not_match");
                }
            } else {
                errorMessage = bundle.getString("Current_psswd_incorrect");
            }
            if (errorMessage != null) {
                // All three fields are emptied before the error message, so the next round starts
                // blank.
                currentPswd.setCaretPosition(0);
                currentPswd.setText("");
                newPswd.setCaretPosition(0);
                newPswd.setText("");
                retypePswd.setCaretPosition(0);
                retypePswd.setText("");
                JOptionPane.showMessageDialog(parent, errorMessage,
                        bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
        return newPassword;
    }
}
