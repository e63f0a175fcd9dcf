/*
 * Edits login accounts in a four-column table: user name, password, senders and comments.
 * setEntries fills the table from a map of accounts keyed by user name, and getEntries builds a
 * new map back from the rows. The password goes into FieldGroup.name and the senders into
 * FieldGroup.values, which is what AuthenticatedClient checks and hands out. Escape and the window
 * close button both go through closeDialog.
 */
package com.zalrorel.message;

import com.app.ui.EscapeCloser;
import com.zalrorel.viperclients.common.AddRemoveTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CredentialsDialog extends JDialog {
    private static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
    private final AddRemoveTable table = new AddRemoveTable(Icons.addIcon, Icons.removeIcon,
            new String[] {bundle.getString("Username"), bundle.getString("Password"), bundle.getString("label_Senders"), bundle.getString("label_Comments")});

    public CredentialsDialog(JDialog owner, String title, boolean modal) {
        super(owner, title, modal);
        // Masks the password column both when it is shown and while it is being edited.
        table.getColumnModel().getColumn(1).setCellRenderer(new PasswordCellRenderer());
        table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JPasswordField()));
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        EscapeCloser.installEscapeAction(this, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeDialog();
            }
        });
    }

    /**
     * Renders each password as one asterisk per character, so "abc" shows as "***". It returns a
     * new JLabel instead of the renderer itself.
     */
    static class PasswordCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            String s = value.toString();
            StringBuilder result = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                result.append("*");
            }
            return new JLabel(result.toString());
        }
    }

    private void closeDialog() {
        // Stops any edit in progress so the text being typed is written to the table model before
        // the dialog goes away.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing(); // Needed when in table cell editor
        }
        this.dispose();
    }

    public void setEntries(Map<String, FieldGroup> m) {
        // One row per account. The map's iteration order decides the row order.
        String[][] data = new String[m.size()][4];
        int idx = 0;
        for (Map.Entry<String, FieldGroup> entry : m.entrySet()) {
            data[idx][0] = entry.getKey();
            data[idx][1] = entry.getValue().name;
            StringBuilder senders = new StringBuilder();
            for (String value : entry.getValue().values) {
                senders.append(value).append(",");
            }
            // Senders are joined with commas and the trailing comma is cut off, so {"A","B"}
            // becomes "A,B" (or "B,A"), and an empty set becomes "".
            if (senders.length() > 0) {
                data[idx][2] = senders.toString().substring(0, senders.length() - 1);
            } else {
                data[idx][2] = "";
            }
            data[idx][3] = entry.getValue().description;
            ++idx;
        }
        table.setData(data);
    }

    /**
     * Skips rows with an empty user name. Senders are split on commas or semicolons, so "A;B,A"
     * gives {A,B}. If two rows share a user name, the later row replaces the earlier one.
     */
    public Map<String, FieldGroup> getEntries() {
        Map<String, FieldGroup> m = new HashMap<String, FieldGroup>();
        for (String[] value : table.getData()) {
            if (!value[0].equals("")) {
                Set<String> senders = new HashSet<String>();
                StringTokenizer st = new StringTokenizer(value[2], ";,");
                while (st.hasMoreTokens()) {
                    senders.add(st.nextToken());
                }
                FieldGroup fg = new FieldGroup();
                fg.name = value[1];
                fg.values = senders;
                fg.description = value[3];
                m.put(value[0], fg);
            }
        }
        return m;
    }

}
