/*
 * A Swing dialog for editing a table of allowed sender addresses, each with an IP, a netmask,
 * sender names and a comment. showEntries loads IpMatcher objects into a read-only table model.
 * The Add and Edit buttons open an EntryForm inside a confirm dialog, and a row is stored only
 * after an IpMatcher can be built from the entered text. Delete removes the selected row.
 * getEntries later rebuilds IpMatcher objects from the rows, so the table model is the single
 * store that every action reads and writes.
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

/**
 * Dialog that holds a list of sender IP addresses that are
 * allowed to connect to Archive.
 */
public class ArchiveConnectionsDialog extends JDialog {
	/**
	 * Localized strings are loaded once for the class, using the locale held in Message.locale.
	 */
	static ResourceBundle messages=ResourceBundle.getBundle("com.zalrorel.message.MessageRes",Message.locale);

	JPanel contentPanel = new JPanel();
	BorderLayout contentLayout = new BorderLayout();
	JPanel tablePanel = new JPanel();
	JPanel southPanel = new JPanel();
	JPanel buttonPanel = new JPanel();
	BorderLayout southLayout = new BorderLayout();
	GridLayout buttonLayout = new GridLayout();
	JButton addButton = new JButton();
	JButton editButton = new JButton();
	JButton deleteButton = new JButton();
	JButton closeButton = new JButton();
	BorderLayout tableLayout = new BorderLayout();
	TitledBorder blankTitleBorder;
	Border etchedBorder;
	TitledBorder titledBorder;
	JScrollPane tableScroll = new JScrollPane();
	JTable table = new JTable();
	Border tableBorder;
	Border outerBorder;

	/**
	 * Builds and sizes the components, disposes the dialog on close and installs Escape-to-close;
	 * a failure during setup is only printed, and the dialog is still constructed.
	 */
	public ArchiveConnectionsDialog(JDialog owner,String title,boolean modal) {
		super(owner,title,modal);
		try {
			initComponents();
			pack();
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			EscapeCloser.installEscapeClose(this);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a modeless dialog with no owner and an empty title.
	 */
	public ArchiveConnectionsDialog() {
		this(null,"",false);
	}

	private void initComponents() {
		blankTitleBorder = new TitledBorder("");
		etchedBorder = BorderFactory.createEtchedBorder(Color.white,new Color(142,142,142));
		titledBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(142,142,142)),messages.getString("Allow_archive_connections_from"));
		tableBorder=new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(142,142,142)),messages.getString("Allow_archive_connections_from"));
		outerBorder=BorderFactory.createEmptyBorder(10,10,10,10);
		contentPanel.setLayout(contentLayout);
		southPanel.setLayout(southLayout);
		buttonPanel.setLayout(buttonLayout);
		addButton.setText(messages.getString("jButton5_Text"));
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addEntry(e);
			}
		});
		editButton.setText(messages.getString("Edit"));
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editEntry(e);
			}
		});
		deleteButton.setText(messages.getString("jButton6_Text"));
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeEntry(e);
			}
		});
		buttonLayout.setHgap(5);
		closeButton.setText(messages.getString("jButton1_Text1"));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeDialog(e);
			}
		});
		tablePanel.setLayout(tableLayout);
		// Of the borders created above, only tableBorder and outerBorder are attached to a panel.
		tablePanel.setBorder(tableBorder);
		tableScroll.setPreferredSize(new Dimension(250,100));
		contentPanel.setBorder(outerBorder);
		contentLayout.setVgap(5);
		getContentPane().add(contentPanel);
		contentPanel.add(tablePanel,java.awt.BorderLayout.CENTER);
		contentPanel.add(southPanel,java.awt.BorderLayout.SOUTH);
		southPanel.add(buttonPanel,java.awt.BorderLayout.EAST);
		// The default GridLayout has one row and zero columns, so the four buttons sit side by
		// side in the order Add, Delete, Edit, Close.
		buttonPanel.add(addButton,null);
		buttonPanel.add(deleteButton,null);
		buttonPanel.add(editButton,null);
		buttonPanel.add(closeButton,null);
		tablePanel.add(tableScroll,java.awt.BorderLayout.CENTER);
		tableScroll.getViewport().add(table,null);
		// Single selection means editEntry and removeEntry always act on exactly one row, the one
		// getSelectedRow reports.
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	/**
	 * Replaces the whole model with one row per matcher. When rawAddress is null, the row shows
	 * the network address and netmask; otherwise it shows the raw text with an empty netmask,
	 * which getEntries later reads as 32. For example, names {a, b} produce "a,b," and then "a,b"
	 * once the trailing comma is cut. Cells are not editable in place, so changes go only through
	 * the Edit form.
	 */
	public void showEntries(ArrayList<IpMatcher> matchers) {
		Vector data=new Vector();
		Vector cols=new Vector();
		cols.add("IP");
		cols.add("Netmask");
		cols.add(messages.getString("label_Senders"));
		cols.add(messages.getString("label_Comments"));

		for(int i=0;i<matchers.size();i++) {
			IpMatcher m=matchers.get(i);
			Vector row=new Vector();
			if(m.rawAddress==null) {
				row.add(m.getNetworkAddress());
				row.add(m.getNetmask());
			}
			else {
				row.add(m.rawAddress);
				row.add("");
			}

			StringBuilder sbNames=new StringBuilder();
			for(String name:m.getNames())
				sbNames.append(name).append(",");
			if(sbNames.length()>0)  // Remove trailing comma
				row.add(sbNames.toString().substring(0,sbNames.length()-1));
			else
				row.add("");
			row.add(m.getLabel());
			data.add(row);
		}

		DefaultTableModel model=new DefaultTableModel(data,cols) {
			public boolean isCellEditable(int r,int c) {
				return false;
			}
		};

		table.setModel(model);
	}

	/**
	 * Presents the user with a dialog for entering
	 * an IP address and netmask for the new entry.
	 */
	void addEntry(ActionEvent evt) {
		EntryForm p = new EntryForm();
		p.ipField.setText("");
		// The netmask field starts at the all-ones mask, which matches a single host.
		p.netmaskField.setText("255.255.255.255");
		p.sendersField.setText("");
		p.commentsField.setText("");


		// Loops until the user cancels or enters values that build an IpMatcher; on failure the
		// same form reopens with the typed text still in it, and no message is shown.
		while(true) {
			try {
				int entry=JOptionPane.showConfirmDialog(this,new Object[] {p},messages.getString("jButton5_Text"),JOptionPane.OK_CANCEL_OPTION);
				if(entry!=JOptionPane.OK_OPTION)
					return;  // User canceled

				// Validate the matcher
				DefaultTableModel m = (DefaultTableModel)table.getModel();

				// The matcher is built only to validate the input and is then discarded. A blank
				// netmask is checked as prefix 32, the same default getEntries applies.
				if(p.netmaskField.getText().equals(""))
					new IpMatcher(p.ipField.getText(),"32");
				else
					new IpMatcher(p.ipField.getText(),"" + IpMatcher.parseNetmask(p.netmaskField.getText()));

				Vector rowdata=new Vector();
				rowdata.add(p.ipField.getText());
				rowdata.add(p.netmaskField.getText());
				rowdata.add(p.sendersField.getText());
				rowdata.add(p.commentsField.getText());

				m.addRow(rowdata);

				// Fall through to exit
				break;
			}
			catch(Exception e) {
				// Give user another chance to enter
			}
		}
	}

	/**
	 * Removes the selected entry
	 */
	void removeEntry(ActionEvent evt) {
		// Does nothing when no row is selected.
		int selrow = table.getSelectedRow();
		if(selrow<0)
			return;

		DefaultTableModel m = (DefaultTableModel)table.getModel();
		m.removeRow(selrow);
	}

	/**
	 * Edits the selected entry
	 */
	void editEntry(ActionEvent evt) {
		int selrow = table.getSelectedRow();
		if(selrow<0)
			return;

		DefaultTableModel m = (DefaultTableModel)table.getModel();

		EntryForm p = new EntryForm();
		// These casts require every cell to hold a String, including the address and netmask
		// values that showEntries put there.
		p.ipField.setText((String)m.getValueAt(selrow,0));
		p.netmaskField.setText((String)m.getValueAt(selrow,1));
		p.sendersField.setText((String)m.getValueAt(selrow,2));
		p.commentsField.setText((String)m.getValueAt(selrow,3));

		while(true) {
			try {
				int entry=JOptionPane.showConfirmDialog(this,p,messages.getString("Edit"),JOptionPane.OK_CANCEL_OPTION);
				if(entry!=JOptionPane.OK_OPTION)
					return;  // User canceled

				if(p.netmaskField.getText().equals(""))
					new IpMatcher(p.ipField.getText(),"32");
				else
					new IpMatcher(p.ipField.getText(),"" + IpMatcher.parseNetmask(p.netmaskField.getText()));

				m.setValueAt(p.ipField.getText(),selrow,0);
				m.setValueAt(p.netmaskField.getText(),selrow,1);
				m.setValueAt(p.sendersField.getText(),selrow,2);
				m.setValueAt(p.commentsField.getText(),selrow,3);

				break;
			}
			catch(Exception e) {
				// A failed validation is printed and the edit form is shown again.
				e.printStackTrace();
			}
		}

	}

	void closeDialog(ActionEvent evt) {
		dispose();
	}

	/**
	 * Converts each row back into an IpMatcher. A blank or whitespace-only netmask becomes 32;
	 * otherwise parseNetmask supplies the prefix length. Sender names are split on ';' or ',' into
	 * a set, so "a;b,a" becomes {a, b}, and duplicates and order are lost. An exception from
	 * parsing or construction is not caught here and leaves this method.
	 */
	public ArrayList<IpMatcher> getEntries() {
		DefaultTableModel m=(DefaultTableModel)table.getModel();
		ArrayList<IpMatcher> rc=new ArrayList<IpMatcher>();
		for(int i=0;i<m.getRowCount();i++) {
			String netmaskText=(String)m.getValueAt(i,1);
			int netmask=32;  // Default to 32

			if(!netmaskText.trim().equals(""))
				netmask=IpMatcher.parseNetmask(netmaskText);

			IpMatcher matcher=new IpMatcher((String)m.getValueAt(i,0),"" + netmask);

			HashSet<String> names=new HashSet<String>();
			StringTokenizer st=new StringTokenizer((String)m.getValueAt(i,2),";,");
			while(st.hasMoreTokens()) {
				names.add(st.nextToken());
			}
			matcher.setNames(names);
			matcher.setLabel((String)m.getValueAt(i,3));

			rc.add(matcher);
		}

		return rc;
	}
}
