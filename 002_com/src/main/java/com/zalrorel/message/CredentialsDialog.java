/*
 * Edits a map from user name to SenderInfo in an add/remove table with four data columns: user
 * name, password, senders and comment. setCredentials flattens each map entry into one row of
 * strings, joining the senders with commas. getCredentials parses the rows back into new
 * SenderInfo objects. Escape and the window close button both run stopAndClose, so a cell still
 * being typed into is committed before the dialog goes away and the caller reads the data.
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
import java.util.Map.Entry;
import java.util.ResourceBundle;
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

    /**
     * Loaded once when the class is initialised, using Message.locale at that moment.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(
            "com.zalrorel.message.MessageRes", Message.locale);//$NON-NLS-1$

    /**
     * The header order fixes the data column order used by setCredentials and getCredentials: 0
     * user name, 1 password, 2 senders, 3 comment.
     */
    private final AddRemoveTable table = new AddRemoveTable(
            Icons.addIcon, Icons.removeIcon,
            new String[]{
                    bundle.getString("Username"),
                    bundle.getString("Password"),
                    bundle.getString("label_Senders"), //$NON-NLS-1$
                    bundle.getString("label_Comments")}); //$NON-NLS-1$

    public CredentialsDialog(JDialog owner, String title, boolean modal) {
        super(owner, title, modal);
        // Column 3 (after the add and remove icon columns) holds the password. It is shown as
        // asterisks and edited in a password field.
        table.getColumnModel().getColumn(3).setCellRenderer(new MaskedPasswordRenderer());
        table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(new JPasswordField()));
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);

        EscapeCloser.installEscapeAction(this, new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                stopAndClose();
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                stopAndClose();
            }
        });
    }

    /**
     * Shows one asterisk per character of the cell value, so a 6-character password shows as
     * "******". It returns a new plain JLabel, so the default renderer's selection and focus
     * colouring is not applied to this column.
     */
    static class MaskedPasswordRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable jTable, Object o,
                                                       boolean b, boolean b2, int i, int i2) {
            String element = o.toString();
            StringBuilder sb = new StringBuilder(element.length());
            for (int j = 0; j < element.length(); j++)
                sb.append("*");
            return new JLabel(sb.toString());
        }
    }

    private void stopAndClose() {
        // Without stopCellEditing, text still in an open editor would not reach the table data,
        // and getCredentials would miss it.
        if (table.isEditing())
            table.getCellEditor().stopCellEditing();
        dispose();
    }

    /**
     * Rows follow the map's iteration order. Senders {a, b} become "a,b", with the final comma cut
     * off, and an empty sender set becomes "".
     */
    public void setCredentials(Map<String, SenderInfo> credentials) {
        String[][] list = new String[credentials.size()][4];
        int i = 0;
        for (Entry<String, SenderInfo> entry : credentials.entrySet()) {
            list[i][0] = entry.getKey();
            list[i][1] = entry.getValue().password;
            StringBuilder sb = new StringBuilder();
            for (String hosts : entry.getValue().senders)
                sb.append(hosts).append(',');
            if (sb.length() > 0)
                list[i][2] = sb.toString().substring(0, sb.length() - 1);
            else
                list[i][2] = ""; //$NON-NLS-1$
            list[i][3] = entry.getValue().comment;
            i++;
        }
        table.setData(list);
    }

    /**
     * Rows with an empty user name are skipped. Senders are split on ';' and ','. The split is not
     * trimmed, so "a, b" gives "a" and " b". Repeated senders collapse in the HashSet, so "a;b,a"
     * gives {a, b}. If two rows share a user name, the later row replaces the earlier one.
     */
    public Map<String, SenderInfo> getCredentials() {
        Map<String, SenderInfo> result = new HashMap<String, SenderInfo>();
        for (String[] row : table.getData()) {
            if (!row[0].equals("")) { //$NON-NLS-1$
                HashSet<String> list = new HashSet<String>();
                StringTokenizer tokenizer = new StringTokenizer(row[2], ";,"); //$NON-NLS-1$
                while (tokenizer.hasMoreTokens()) {
                    String next = tokenizer.nextToken();
                    list.add(next);
                }
                SenderInfo sender = new SenderInfo();
                sender.password = row[1];
                sender.senders = list;
                sender.comment = row[3];
                result.put(row[0], sender);
            }
        }
        return result;
    }
}
