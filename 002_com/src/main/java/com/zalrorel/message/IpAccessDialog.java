/*
 * A dialog for a list of IP access entries. showEntries copies IpNetmask objects into a read-only
 * four-column table model: address, netmask, senders and comment. The add, edit and delete buttons
 * change that model only through a pop-up EntryForm or by row removal. getEntries turns the rows
 * back into new IpNetmask objects. The table model installed by showEntries is the only data
 * state, and the button handlers and getEntries all cast it to DefaultTableModel. Netmasks are
 * checked with IpNetmask.toPrefixLength both when a form is confirmed and when entries are read
 * back.
 */
package com.zalrorel.message;

import com.app.ui.EscapeCloser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpAccessDialog extends JDialog {
    static ResourceBundle bundle = ResourceBundle.getBundle(
            "com.zalrorel.message.MessageRes", Message.locale);//$NON-NLS-1$
    JPanel mainPanel = new JPanel();
    BorderLayout mainLayout = new BorderLayout();
    JPanel tablePanel = new JPanel();
    JPanel southPanel = new JPanel();
    JPanel buttonBar = new JPanel();
    BorderLayout buttonBarLayout = new BorderLayout();
    GridLayout buttonLayout = new GridLayout();
    JButton addButton = new JButton();
    JButton editButton = new JButton();
    JButton deleteButton = new JButton();
    JButton closeButton = new JButton();
    BorderLayout tableLayout = new BorderLayout();
    TitledBorder titledBorder;
    Border etchedBorder;
    TitledBorder allowBorder;
    JScrollPane tableScroll = new JScrollPane();
    JTable table = new JTable();
    Border tableBorder;
    Border panelBorder;

    /**
     * If building the UI throws, the error is logged and the dialog object is still created,
     * possibly incomplete.
     */
    public IpAccessDialog(JDialog owner, String title, boolean modal) {
        super(owner, title, modal);
        try {
            buildUi();
            pack();
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            EscapeCloser.installEscapeClose(this);
        } catch (Exception e) {
            log.error("Initializing", e); //$NON-NLS-1$
        }
    }

    /**
     * Creates an ownerless, modeless dialog with an empty title.
     */
    public IpAccessDialog() {
        this(null, "", false); //$NON-NLS-1$
    }

    private void buildUi() {
        titledBorder = new TitledBorder("");
        etchedBorder = BorderFactory.createEtchedBorder(Color.white, new Color(142, 142, 142));
        allowBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(142, 142, 142)),
                bundle.getString("Allow_archive_connections_from")); //$NON-NLS-1$
        tableBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(142, 142, 142)),
                bundle.getString("Allow_archive_connections_from")); //$NON-NLS-1$
        // A 10-pixel empty border around the main panel, which together with the 5-pixel vertical
        // gap spaces the table from the buttons.
        panelBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
        mainPanel.setLayout(mainLayout);
        southPanel.setLayout(buttonBarLayout);
        buttonBar.setLayout(buttonLayout);
        addButton.setText(bundle.getString("jButton5_Text")); //$NON-NLS-1$
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onAdd(e);
            }
        });
        editButton.setText(bundle.getString("Edit")); //$NON-NLS-1$
        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onEdit(e);
            }
        });
        deleteButton.setText(bundle.getString("jButton6_Text")); //$NON-NLS-1$
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onDelete(e);
            }
        });
        // The default GridLayout puts all four buttons in one row of equal-width cells. This sets
        // a 5-pixel gap between them.
        buttonLayout.setHgap(5);
        closeButton.setText(bundle.getString("jButton1_Text1")); //$NON-NLS-1$
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onClose(e);
            }
        });
        tablePanel.setLayout(tableLayout);
        tablePanel.setBorder(tableBorder);
        tableScroll.setPreferredSize(new Dimension(250, 100));
        mainPanel.setBorder(panelBorder);
        mainLayout.setVgap(5);
        getContentPane().add(mainPanel);
        mainPanel.add(tablePanel, BorderLayout.CENTER);
        mainPanel.add(southPanel, BorderLayout.SOUTH);
        southPanel.add(buttonBar, BorderLayout.EAST);
        buttonBar.add(addButton, null);
        buttonBar.add(deleteButton, null);
        buttonBar.add(editButton, null);
        buttonBar.add(closeButton, null);
        tablePanel.add(tableScroll, BorderLayout.CENTER);
        tableScroll.getViewport().add(table, null);
        // Single selection means getSelectedRow names the one row that edit and delete act on.
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Builds a new model each time, replacing any unsaved table changes. An entry with a host name
     * shows the name in the address column and an empty netmask. Otherwise the network and netmask
     * are shown. Hosts are joined with commas, for example {a, b} gives "a,b", and no hosts give
     * "".
     */
    public void showEntries(List<IpNetmask> entries) {
        Vector items = new Vector();
        Vector headers = new Vector();
        headers.add("IP"); //$NON-NLS-1$
        headers.add("Netmask");
        headers.add(bundle.getString("label_Senders")); //$NON-NLS-1$
        headers.add(bundle.getString("label_Comments")); //$NON-NLS-1$
        for (int i = 0; i < entries.size(); i++) {
            IpNetmask entry = entries.get(i);
            Vector item = new Vector();
            if (entry.hostName == null) {
                item.add(entry.getNetwork());
                item.add(entry.getNetmask());
            } else {
                item.add(entry.hostName);
                item.add("");//$NON-NLS-1$
            }
            StringBuilder senders = new StringBuilder();
            for (String tmp : entry.getHosts()) senders.append(tmp).append(',');
            if (senders.length() > 0) {
                item.add(senders.toString().substring(0, senders.length() - 1));
            } else {
                item.add("");//$NON-NLS-1$
            }
            item.add(entry.getDescription());
            items.add(item);
        }
        // Cells cannot be edited in place, so every change goes through the add and edit forms and
        // their netmask check.
        DefaultTableModel model = new DefaultTableModel(items, headers) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        table.setModel(model);
    }

    /**
     * Starts from an empty form with netmask 255.255.255.255. The loop shows the same form object
     * again whenever anything in the try block throws. The exception is dropped silently, and the
     * user's typed values stay in the form. Cancel, or closing the pop-up, returns without adding
     * a row.
     */
    void onAdd(ActionEvent e) {
        EntryForm f = new EntryForm();
        f.ipField.setText("");
        f.netmaskField.setText("255.255.255.255");
        f.sendersField.setText("");
        f.commentsField.setText("");

        while (true) {
            try {
                if (JOptionPane.showConfirmDialog(this, new Object[]{f},
                        bundle.getString("jButton5_Text"), JOptionPane.OK_CANCEL_OPTION)
                        != JOptionPane.OK_OPTION) //$NON-NLS-1$
                    return;
                // validate the netmask; an invalid one shows the form again
                DefaultTableModel model = (DefaultTableModel) table.getModel();
                // A blank netmask skips the check. getEntries later reads a blank netmask as
                // prefix length 32.
                if (!f.netmaskField.getText().trim().isEmpty())
                    IpNetmask.toPrefixLength(f.netmaskField.getText());
                Vector newRow = new Vector();
                newRow.add(f.ipField.getText());
                newRow.add(f.netmaskField.getText());
                newRow.add(f.sendersField.getText());
                newRow.add(f.commentsField.getText());
                model.addRow(newRow);
                return;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Does nothing when no row is selected.
     */
    void onDelete(ActionEvent e) {
        int i = table.getSelectedRow();
        if (i < 0)
            return;
        ((DefaultTableModel) table.getModel()).removeRow(i);
    }

    /**
     * Pre-fills the form from the selected row's four cells and uses the same retry loop as onAdd.
     * Here a failed check is logged before the form is shown again. The row is written only after
     * the check passes, so a rejected edit leaves the row unchanged.
     */
    void onEdit(ActionEvent e) {
        int i = table.getSelectedRow();
        if (i < 0)
            return;
        DefaultTableModel model = ((DefaultTableModel) table.getModel());
        EntryForm f = new EntryForm();
        f.ipField.setText((String) model.getValueAt(i, 0));
        f.netmaskField.setText((String) model.getValueAt(i, 1));
        f.sendersField.setText((String) model.getValueAt(i, 2));
        f.commentsField.setText((String) model.getValueAt(i, 3));

        while (true) {
            try {
                if (JOptionPane.showConfirmDialog(this, f,
                        bundle.getString("Edit"), JOptionPane.OK_CANCEL_OPTION)
                        != JOptionPane.OK_OPTION) //$NON-NLS-1$
                    return;
                if (!f.netmaskField.getText().trim().isEmpty())
                    IpNetmask.toPrefixLength(f.netmaskField.getText());
                model.setValueAt(f.ipField.getText(), i, 0);
                model.setValueAt(f.netmaskField.getText(), i, 1);
                model.setValueAt(f.sendersField.getText(), i, 2);
                model.setValueAt(f.commentsField.getText(), i, 3);
                return;
            } catch (Exception ex) {
                log.error("Editing", ex); //$NON-NLS-1$
            }
        }
    }

    void onClose(ActionEvent e) {
        dispose();
    }

    /**
     * Reads every row in order. A blank netmask becomes prefix length 32, and any other value goes
     * through toPrefixLength. The prefix is passed to the IpNetmask constructor as a decimal
     * string, for example 32 becomes "32". Nothing catches an exception from toPrefixLength here,
     * so it reaches the caller. Senders are split on ';' and ',' into a set, as in the credentials
     * dialog.
     */
    public ArrayList<IpNetmask> getEntries() {
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        ArrayList<IpNetmask> result = new ArrayList<IpNetmask>();
        for (int i = 0; i < model.getRowCount(); i++) {
            String mask = (String) model.getValueAt(i, 1);
            int intMask = 32;
            if (!mask.trim().equals("")) //$NON-NLS-1$
                intMask = IpNetmask.toPrefixLength(mask);
            IpNetmask one = new IpNetmask((String) model.getValueAt(i, 0), "" + intMask); //$NON-NLS-1$
            HashSet<String> list = new HashSet<String>();
            StringTokenizer tokenizer = new StringTokenizer(
                    (String) model.getValueAt(i, 2), ";,"); //$NON-NLS-1$
            while (tokenizer.hasMoreTokens()) {
                list.add(tokenizer.nextToken());
            }
            one.setHosts(list);
            one.setDescription((String) model.getValueAt(i, 3));
            result.add(one);
        }
        return result;
    }

    /**
     * Used by the constructor and onEdit to log failures.
     */
    private static Logger log = LoggerFactory.getLogger(IpAccessDialog.class);
}
