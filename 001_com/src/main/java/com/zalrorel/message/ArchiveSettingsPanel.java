/*
 * A panel for editing per-sender archive settings: on the left a list of ArchiveRequest objects,
 * and in the centre a card panel that shows the path fields for the selected sender, or a blank
 * card when none is selected. The field values are copied back into an ArchiveRequest only when
 * the selection changes or getSenders is called. selectedIndex records which entry the fields
 * currently belong to. setSenders swaps in a new list, and getSenders saves the on-screen values
 * before returning the items.
 */
package com.zalrorel.message;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * Panel used to configure the local, paper, second page
 * and watermark paths for archive senders.
 */
public class ArchiveSettingsPanel extends JPanel {
	static ResourceBundle messages=ResourceBundle.getBundle("com.zalrorel.message.MessageRes",Message.locale);

	private final JTextField localPathField;
	private final JTextField compPaperField;
	private final JTextField secondPageField;
	private final JTextField watermarkField;
	private final JCheckBox useArchiveBox;

	private final CardLayout cardLayout;
	private LinkedListModel<ArchiveRequest> senderModel;
	/**
	 * The index whose values currently fill the fields, or -1 when none do; the selection listener
	 * saves into this index before loading the new one.
	 */
	private int selectedIndex=-1;
	private final JButton editButton, deleteButton;
	private final JList senderList;

	public ArchiveSettingsPanel() {
		setLayout(new BorderLayout());

		// Paths panel
		GridBagLayout layout=new GridBagLayout();
		JPanel p=new JPanel(layout);
		GridBagConstraints c = new GridBagConstraints();

		// Each grid row below follows one pattern: a right-aligned label in column 0, a text field
		// spanning columns 1–2 that takes the extra width, and a Browse button in column 3.
		JComponent l=new JLabel(messages.getString("label_Local_path"),JLabel.RIGHT);
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(0,0,2,0);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0;
		c.weighty = 0;
		p.add(l);
		layout.setConstraints(l,c);

		// Local path
		l=localPathField=new JTextField();
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridheight = 1;
		c.gridwidth = 2;
		c.gridx = 1;
		c.gridy = 0;
		c.insets = new Insets(0,15,0,0);
		c.ipady = 0;
		c.weightx = 1;
		c.weighty = 0;
		p.add(l);
		layout.setConstraints(l,c);

		JButton b=new JButton(messages.getString("label_Browse"),Icons.browseIcon);;
		l=b;
		b.setMargin(new Insets(0,0,0,0));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The local path is chosen as a directory; the three paper fields use the TIFF
				// file chooser.
				browseDirectory(localPathField);
			}
		});
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 3;
		c.gridy = 0;
		c.insets = new Insets(0,3,0,0);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0;
		c.weighty = 0;
		p.add(l);
		layout.setConstraints(l,c);

		// Comp paper path
		l=new JLabel(messages.getString("label_Comp_paper"),JLabel.RIGHT);
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 1;
		c.insets = new Insets(0,0,2,0);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0;
		c.weighty = 0;
		p.add(l);
		layout.setConstraints(l,c);

		l=compPaperField=new JTextField();
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridheight = 1;
		c.gridwidth = 2;
		c.gridx = 1;
		c.gridy = 1;
		c.insets = new Insets(0,15,0,0);
		c.ipady = 0;
		c.weightx = 1;
		c.weighty = 0;
		p.add(l);
		layout.setConstraints(l,c);

		b=new JButton(messages.getString("label_Browse"),Icons.browseIcon);;
		l=b;
		b.setMargin(new Insets(0,0,0,0));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseFile(compPaperField);
			}
		});
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 3;
		c.gridy = 1;
		c.insets = new Insets(0,3,0,0);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0;
		c.weighty = 0;
		p.add(l);
		layout.setConstraints(l,c);

		// Second page path
		l=new JLabel(messages.getString("Second_page_cp"),JLabel.RIGHT);
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 2;
		c.insets = new Insets(0,0,2,0);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0;
		c.weighty = 0;
		p.add(l);
		layout.setConstraints(l,c);

		l=secondPageField=new JTextField();
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridheight = 1;
		c.gridwidth = 2;
		c.gridx = 1;
		c.gridy = 2;
		c.insets = new Insets(0,15,0,0);
		c.ipady = 0;
		c.weightx = 1;
		c.weighty = 0;
		p.add(l);
		layout.setConstraints(l,c);

		b=new JButton(messages.getString("label_Browse"),Icons.browseIcon);;
		l=b;
		b.setMargin(new Insets(0,0,0,0));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseFile(secondPageField);
			}
		});
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 3;
		c.gridy = 2;
		c.insets = new Insets(0,3,0,0);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0;
		c.weighty = 0;
		p.add(l);
		layout.setConstraints(l,c);

		// Watermark path
		l=new JLabel(messages.getString("Watermark_paper"));
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 3;
		c.insets = new Insets(0,15,0,0);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0;
		c.weighty = 0;
		p.add(l);
		layout.setConstraints(l,c);

		l=watermarkField=new JTextField();
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridheight = 1;
		c.gridwidth = 2;
		c.gridx = 1;
		c.gridy = 3;
		c.insets = new Insets(0,15,0,0);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0;
		c.weighty = 0;
		p.add(l);
		layout.setConstraints(l,c);

		b=new JButton(messages.getString("label_Browse"),Icons.browseIcon);;
		l=b;
		b.setMargin(new Insets(0,0,0,0));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseFile(watermarkField);
			}
		});
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 3;
		c.gridy = 3;
		c.insets = new Insets(0,3,0,0);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0;
		c.weighty = 0;
		p.add(l);
		layout.setConstraints(l,c);

		// The checkbox sits alone in row 4, column 0, with its text placed to the left of the box.
		useArchiveBox=new JCheckBox(messages.getString("label_Use_archive"));
		useArchiveBox.setHorizontalTextPosition(JCheckBox.LEFT);
		useArchiveBox.setMargin(new Insets(0,0,0,0));
		l=useArchiveBox;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 4;
		c.insets = new Insets(0,15,0,0);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0;
		c.weighty = 0;
		p.add(l);
		layout.setConstraints(l,c);

		// Panel used to switch between the path panel and a blank panel
		cardLayout=new CardLayout();
		JPanel cardPanel=new JPanel(cardLayout);
		add(cardPanel,BorderLayout.CENTER);
		cardPanel.add(new JPanel(),"none");

		JPanel centerPanel=new JPanel(new BorderLayout());
		centerPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		// The grid is placed at NORTH so that it keeps its preferred height instead of stretching
		// to fill the card.
		centerPanel.add(p,BorderLayout.NORTH);
		cardPanel.add(centerPanel,"paths");
		cardLayout.show(cardPanel,"none");


		// Sender list
		senderModel=new LinkedListModel<ArchiveRequest>(new LinkedList<ArchiveRequest>());
		senderList=new JList(senderModel);
		senderList.setVisibleRowCount(7);
		// A prototype value fixes the cell size from this one string, so the list does not have to
		// measure every entry.
		senderList.setPrototypeCellValue("1234_10000");
		senderList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		senderList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Only the final event of a selection change is handled, so intermediate drag
				// events do not save or load fields.
				if(!e.getValueIsAdjusting()) {
					// Save the last selection
					if(selectedIndex>=0)
						saveEntry(selectedIndex);

					// Show the new selection
					int i=senderList.getSelectedIndex();
					if(i>=0) {
						ArchiveRequest c=senderModel.getElementAt(i);
						localPathField.setText(c.folder);
						compPaperField.setText(c.companyPaper);
						secondPageField.setText(c.companyPaper2);
						watermarkField.setText(c.watermarkPaper);
						useArchiveBox.setSelected(c.useArchive);

						// The card is switched only when coming from no selection; when moving
						// between two entries, the paths card is already showing.
						if(selectedIndex<0)
							cardLayout.show(cardPanel,"paths");
						setEditButtonsEnabled(true);
					}
					else {
						cardLayout.show(cardPanel,"none");
						setEditButtonsEnabled(false);
					}

					selectedIndex=i;
				}

			}
		});
		centerPanel=new JPanel(new BorderLayout());
		add(centerPanel,BorderLayout.WEST);
		JScrollPane sp=new JScrollPane(senderList);
		sp.setMinimumSize(senderList.getPreferredScrollableViewportSize());
		centerPanel.add(sp,BorderLayout.CENTER);
		JPanel entryPanel=new JPanel(new FlowLayout(FlowLayout.RIGHT));
		centerPanel.add(entryPanel,BorderLayout.SOUTH);

		b=new JButton(messages.getString("jButton5_Text"));
		b.setMargin(new Insets(0,0,0,0));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Reopens the prompt until a non-blank, trimmed ID is entered or the user cancels.
				// The new entry is appended and selected, which makes the listener load its
				// initial field values into the form.
				JTextField tf=new JTextField();
				while(true) {
					int choice=JOptionPane.showConfirmDialog(ArchiveSettingsPanel.this,new Object[] {tf},
						messages.getString("label_Sender_ID"),JOptionPane.OK_CANCEL_OPTION);
					if(choice==JOptionPane.OK_OPTION) {
						if(!tf.getText().trim().equals("")) {
							// User entered a name
							ArchiveRequest c=new ArchiveRequest(tf.getText().trim());
							senderModel.addItem(c);
							senderList.setSelectedIndex(senderModel.getSize()-1);
							break;
						}
					}
					else
						break;  // User canceled - break out
				}
			}
		});
		entryPanel.add(b);

		b=editButton=new JButton(messages.getString("Edit"));
		b.setMargin(new Insets(0,0,0,0));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The Edit button is enabled only while a row is selected, so the index here is
				// not negative. Renaming changes only senderId; itemChanged tells the list to
				// redraw that row.
				ArchiveRequest c=senderModel.getElementAt(senderList.getSelectedIndex());

				JTextField tf=new JTextField();
				tf.setText(c.senderId);
				while(true) {
					int choice=JOptionPane.showConfirmDialog(ArchiveSettingsPanel.this,new Object[] {tf},
						messages.getString("label_Sender_ID"),JOptionPane.OK_CANCEL_OPTION);
					if(choice==JOptionPane.OK_OPTION) {
						if(!tf.getText().trim().equals("")) {
							// User entered a name
							c.senderId=tf.getText().trim();
							senderModel.itemChanged(senderList.getSelectedIndex());
							break;
						}
					}
					else
						break;  // User canceled - break out
				}
			}
		});
		entryPanel.add(b);

		b=deleteButton=new JButton(messages.getString("label_Delete"));
		b.setMargin(new Insets(0,0,0,0));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int selindex=senderList.getSelectedIndex();
				// Clearing the selection first makes the listener save the fields into the entry
				// that is still at selectedIndex and reset selectedIndex to -1. Without this,
				// after the removal the listener would save into whatever entry had shifted into
				// that index.
				senderList.clearSelection();
				senderModel.removeAt(selindex);
			}
		});
		entryPanel.add(b);
		setEditButtonsEnabled(false);
	}

	/**
	 * Starts in the parent folder of the current text; if that cannot be set, the exception is
	 * ignored and the chooser keeps its default folder. The filter lists folders and names ending
	 * in .tif or .tiff, in any letter case.
	 */
	void browseFile(JTextField tf) {
		JFileChooser fc=new JFileChooser();
		try {
			fc.setCurrentDirectory(new File(tf.getText()).getParentFile());
		}
		catch(Exception e) {}
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory() || f.getName().toLowerCase().endsWith(".tif") || f.getName().toLowerCase().endsWith(".tiff");
			}

			public String getDescription() {
				return messages.getString("TIFF_Image");
			}
		});

		if(fc.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)
			tf.setText(fc.getSelectedFile().getAbsolutePath());
	}

	private void setEditButtonsEnabled(boolean enable) {
		editButton.setEnabled(enable);
		deleteButton.setEnabled(enable);
	}
	
	/**
	 * Unlike browseFile, showChooser starts in the folder named by the field text itself, not in
	 * its parent.
	 */
	private void browseDirectory(JTextField tf) {
		JFileChooser fc=new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		showChooser(fc,tf);
	}
	
	private void showChooser(JFileChooser fc,JTextField tf) {
		try {
			fc.setCurrentDirectory(new File(tf.getText()));
		}
		catch(Exception e) {}

		if(fc.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)
			tf.setText(fc.getSelectedFile().getAbsolutePath());
	}
	
	public void setSenders(LinkedList<ArchiveRequest> l) {
		// Clearing the selection before swapping models saves the on-screen values into the old
		// list and resets selectedIndex, so they are never written into the new list at a stale
		// index.
		senderList.clearSelection();
		senderModel=new LinkedListModel<ArchiveRequest>(l);
		senderList.setModel(senderModel);
	}

	/**
	 * The fields are copied into a ArchiveRequest only when the selection changes, so the values
	 * still on screen are saved here first.
	 */
	public LinkedList<ArchiveRequest> getSenders() {
		// Save the last selection if it exists
		int selected=senderList.getSelectedIndex();
		if(selected>=0)
			saveEntry(selected);

		return senderModel.getItems();
	}

	/**
	 * Overwrites all five settings of the entry at index with the current field values; the caller
	 * must pass the index the fields were loaded from, or one sender's settings overwrite
	 * another's.
	 */
	private void saveEntry(int index) {
		ArchiveRequest c=senderModel.getElementAt(index);
		c.folder=localPathField.getText();
		c.companyPaper=compPaperField.getText();
		c.companyPaper2=secondPageField.getText();
		c.watermarkPaper=watermarkField.getText();
		c.useArchive=useArchiveBox.isSelected();
	}
	
	/**
	 * Opens the panel alone in a frame that exits the JVM when it is closed.
	 */
	public static void main(String[] args) {
		JFrame f=new JFrame("Test");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.add(new ArchiveSettingsPanel(),BorderLayout.CENTER);
		f.pack();
		f.setVisible(true);
	}
}
