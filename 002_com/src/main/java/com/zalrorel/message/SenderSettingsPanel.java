/*
 * Swing panel for editing a list of ArchiveRequest senders: the left side lists sender IDs with
 * add, edit and delete buttons, and the right side is a card that is blank or shows the selected
 * sender's four paths and, when archiving is enabled, a use-archive box. The form holds edits for
 * the selected row; the selection listener writes them back through saveRow before loading another
 * row, and getSenders flushes the current row. setSenders loads copies of the given requests, so
 * edits stay off the caller's objects until getSenders returns them.
 */
package com.zalrorel.message;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

public class SenderSettingsPanel extends JPanel
{
	static ResourceBundle bundle;

	static
	{
		// Resolved once when the class loads, so labels use whatever Message.locale holds at that
		// moment.
		bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
	}

	private final JTextField localPathField;
	private final JTextField compPaperField;
  private final JTextField secondPageField;
  private final JTextField watermarkField;
	private final JCheckBox useArchiveBox;
	private final CardLayout cardLayout;
	/**
	 * Not final because setSenders installs a new model.
	 */
	private LinkedListModel<ArchiveRequest> senderModel;
	/**
	 * Index of the row whose values the form shows, or -1 when none; the listener saves the form
	 * into this row before switching.
	 */
	private int previousRow = -1;
	private final JButton editButton;
	private final JButton deleteButton;
	private final JList<ArchiveRequest> senderList;

	/**
	 * When false, useArchiveBox is null, and every use of it checks this flag first.
	 */
	final private boolean archiveEnabled;

	public SenderSettingsPanel(final boolean archiveEnabled)
	{
		this.archiveEnabled = archiveEnabled;

		setLayout(new BorderLayout());

		// Grid of four rows (five with the archive box): label in column 0, text field across
		// columns 1-2 and a browse button in column 3.
		GridBagLayout pathsGrid = new GridBagLayout();
		JPanel pathsPanel = new JPanel(pathsGrid);
		GridBagConstraints c = new GridBagConstraints();
		JLabel lbl = new JLabel(bundle.getString("label_Local_path"), JLabel.RIGHT);
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;
		c.gridwidth= 1;
		c.gridx = 0;
		c.gridy = 0;
		// The one constraints object is reused for every component, so each field is reset each
		// time or a value from the previous component would carry over.
		c.insets = new Insets(0,0,2,0);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0;
		c.weighty = 0;

		pathsPanel.add(lbl);
		// setConstraints stores a copy of c, which is why later edits to c don't move components
		// already placed.
		pathsGrid.setConstraints(lbl, c);

		localPathField = new JTextField();
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridheight = 1;
		c.gridwidth= 2;
		c.gridx = 1;
		c.gridy = 0;
		c.insets = new Insets(0,15,0,0);
		c.ipady = 0;
		c.weightx = 1.0;
		c.weighty = 0;

		pathsPanel.add(localPathField);
		pathsGrid.setConstraints(localPathField, c);

		JButton button = new JButton(bundle.getString("label_Browse"), Icons.browseIcon);
		button.setMargin(new Insets(0,0,0,0));
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				chooseDirectory(localPathField);
			}
		});
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;
		c.gridwidth= 1;
		c.gridx = 3;
		c.gridy = 0;
		c.insets = new Insets(0,3,0,0);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0;
		c.weighty = 0;

		pathsPanel.add(button);
		pathsGrid.setConstraints(button, c);

		lbl = new JLabel(bundle.getString("label_Comp_paper"), JLabel.RIGHT);
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;
		c.gridwidth= 1;
		c.gridx = 0;
		c.gridy = 1;
		c.insets = new Insets(0,0,2,0);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0;
		c.weighty = 0;

		pathsPanel.add(lbl);
		pathsGrid.setConstraints(lbl, c);

		compPaperField = new JTextField();
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridheight = 1;
		c.gridwidth= 2;
		c.gridx = 1;
		c.gridy = 1;
		c.insets = new Insets(0,15,0,0);
		c.ipady = 0;
		c.weightx = 1.0;
		c.weighty = 0;

		pathsPanel.add(compPaperField);
		pathsGrid.setConstraints(compPaperField, c);

		button = new JButton(bundle.getString("label_Browse"), Icons.browseIcon);
		button.setMargin(new Insets(0,0,0,0));
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The company-paper, second-page and watermark fields all take a TIFF file through
				// the same chooser.
				chooseTiffFile(compPaperField);
			}
		});
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;
		c.gridwidth= 1;
		c.gridx = 3;
		c.gridy = 1;
		c.insets = new Insets(0,3,0,0);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0;
		c.weighty = 0;

		pathsPanel.add(button);
		pathsGrid.setConstraints(button, c);


    
    lbl = new JLabel(bundle.getString("Second_page_cp"), JLabel.RIGHT);
    c.anchor = GridBagConstraints.EAST;
    c.fill = GridBagConstraints.NONE;
    c.gridheight = 1;
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy = 2;
    c.insets = new Insets(0, 0, 2, 0);
    c.ipadx = 0;
    c.ipady = 0;
    c.weightx = 0;
    c.weighty = 0;

    pathsPanel.add(lbl);
    pathsGrid.setConstraints(lbl, c);

    secondPageField = new JTextField();
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridheight = 1;
    c.gridwidth = 2;
    c.gridx = 1;
    c.gridy = 2;
    c.insets = new Insets(0, 15, 0, 0);
    c.ipady = 0;
    c.weightx = 1.0;
    c.weighty = 0;

    pathsPanel.add(secondPageField);
    pathsGrid.setConstraints(secondPageField, c);

    button = new JButton(bundle.getString("label_Browse"), Icons.browseIcon);
    button.setMargin(new Insets(0, 0, 0, 0));
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        chooseTiffFile(secondPageField);
      }
    });
    c.anchor = GridBagConstraints.CENTER;
    c.fill = GridBagConstraints.NONE;
    c.gridheight = 1;
    c.gridwidth = 1;
    c.gridx = 3;
    c.gridy = 2;
    c.insets = new Insets(0, 3, 0, 0);
    c.ipadx = 0;
    c.ipady = 0;
    c.weightx = 0;
    c.weighty = 0;

    pathsPanel.add(button);
    pathsGrid.setConstraints(button, c);
    
    lbl = new JLabel(bundle.getString("Watermark_paper"));
    c.anchor = GridBagConstraints.EAST;
    c.fill = GridBagConstraints.NONE;
    c.gridheight = 1;
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy = 3;
    c.insets = new Insets(0, 15, 0, 0);
    c.ipadx = 0;
    c.ipady = 0;
    c.weightx = 0;
    c.weighty = 0;

    pathsPanel.add(lbl);
    pathsGrid.setConstraints(lbl, c);

    watermarkField = new JTextField();
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridheight = 1;
    c.gridwidth = 2;
    c.gridx = 1;
    c.gridy = 3;
    c.insets = new Insets(0, 15, 0, 0);
    c.ipadx = 0;
    c.ipady = 0;
    c.weightx = 0;
    c.weighty = 0;

    pathsPanel.add(watermarkField);
    pathsGrid.setConstraints(watermarkField, c);

    button = new JButton(bundle.getString("label_Browse"), Icons.browseIcon);
    button.setMargin(new Insets(0, 0, 0, 0));
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        chooseTiffFile(watermarkField);
      }
    });
    c.anchor = GridBagConstraints.CENTER;
    c.fill = GridBagConstraints.NONE;
    c.gridheight = 1;
    c.gridwidth = 1;
    c.gridx = 3;
    c.gridy = 3;
    c.insets = new Insets(0, 3, 0, 0);
    c.ipadx = 0;
    c.ipady = 0;
    c.weightx = 0;
    c.weighty = 0;

    pathsPanel.add(button);
    pathsGrid.setConstraints(button, c);

    
		// The checkbox only gets row 4 when archiving is enabled; otherwise the field stays null.
		if(archiveEnabled)
		{
			useArchiveBox = new JCheckBox();
			useArchiveBox.setText(bundle.getString("label_Use_archive"));
			useArchiveBox.setHorizontalTextPosition(SwingConstants.LEFT);
			useArchiveBox.setMargin(new Insets(0,0,0,0));
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.gridheight = 1;
			c.gridwidth= 1;
			c.gridx = 0;
			c.gridy = 4;
			c.insets = new Insets(0,15,0,0);
			c.ipadx = 0;
			c.ipady = 0;
			c.weightx = 0;
			c.weighty = 0;

			pathsPanel.add(useArchiveBox);
			pathsGrid.setConstraints(useArchiveBox, c);
		}
		else useArchiveBox = null;

		// Two cards: "none" while no row is selected and "paths" for the form; the panel starts on
		// "none".
		cardLayout = new CardLayout();
		JPanel cardPanel = new JPanel(cardLayout);
		add(cardPanel, BorderLayout.CENTER);

		JPanel empty = new JPanel();

    cardPanel.add(empty, "none");
    
		JPanel pp = new JPanel(new BorderLayout());
		pp.setBorder(BorderFactory.createEmptyBorder(0,5,0,0));
		
		pp.add(pathsPanel, BorderLayout.NORTH);
		cardPanel.add(pp, "paths");
    
		cardLayout.show(cardPanel, "none");

		// The model starts empty; setSenders replaces it.
		senderModel = new LinkedListModel<ArchiveRequest>(new LinkedList<ArchiveRequest>());
		senderList = new JList<ArchiveRequest>(senderModel);
		senderList.setVisibleRowCount(7);
		// The prototype value fixes the cell size, so the list width does not follow the actual
		// IDs.
		senderList.setPrototypeCellValue(new ArchiveRequest("1234_10000"));
		senderList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		senderList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Events during an adjusting selection are skipped so each change is handled once.
				if(!e.getValueIsAdjusting())
				{
					// Saving first keeps edits typed into the form; without it, switching rows
					// would load the new row over them and lose them.
					if(previousRow >= 0)
						saveRow(previousRow);
					int row = senderList.getSelectedIndex();
					if(row >= 0)
					{
						ArchiveRequest arch = senderModel.getElementAt(row);
						localPathField.setText(arch.folder);
						compPaperField.setText(arch.companyPaper);
            secondPageField.setText(arch.companyPaper2);
            watermarkField.setText(arch.watermarkPaper);
            if(archiveEnabled)
							useArchiveBox.setSelected(arch.useArchive);
						// Coming from an existing selection the "paths" card is already showing,
						// so it is only switched on the first selection.
						if(previousRow < 0)
							cardLayout.show(cardPanel, "paths");
						setButtonsEnabled(true);
					}
					else
					{
						cardLayout.show(cardPanel, "none");
						setButtonsEnabled(false);
					}
					// Becomes -1 when the selection is cleared, so the next selection does not
					// save into a row that may no longer exist.
					previousRow = row;
				}
			}
		});

		JPanel senderButtons = new JPanel(new BorderLayout());
		add(senderButtons, BorderLayout.WEST);

		JScrollPane scroll = new JScrollPane(senderList);
		scroll.setMinimumSize(senderList.getPreferredScrollableViewportSize());
		senderButtons.add(scroll, BorderLayout.CENTER);

		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		senderButtons.add(panel, BorderLayout.SOUTH);

		// Add: asks for an ID until it is non-blank or the dialog is cancelled, appends a new
		// request and selects it, which makes the listener show the form for it.
		button = new JButton(bundle.getString("jButton5_Text"));
		button.setMargin(new Insets(0,0,0,0));
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JTextField tf = new JTextField();
				do
				{
					if(JOptionPane.showConfirmDialog(SenderSettingsPanel.this, new Object[]{tf}, bundle.getString("label_Sender_ID"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
						return;
					if(!tf.getText().trim().equals(""))
						break;
				} while(true);
				ArchiveRequest arch = new ArchiveRequest(tf.getText().trim());
				senderModel.addItem(arch);
				senderList.setSelectedIndex(senderModel.getSize() - 1);
			}
		});
		panel.add(button);

		editButton = new JButton(bundle.getString("Edit"));
		editButton.setMargin(new Insets(0,0,0,0));
		editButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Edit is enabled only while a row is selected, so the index is at least 0. Only
				// the ID changes, and itemChanged redraws that row.
				ArchiveRequest arch = senderModel.getElementAt(senderList.getSelectedIndex());
				JTextField tf = new JTextField();
				tf.setText(arch.senderId);
				do
				{
					if(JOptionPane.showConfirmDialog(SenderSettingsPanel.this, new Object[]{tf}, bundle.getString("label_Sender_ID"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
						return;
					if(!tf.getText().trim().equals(""))
						break;
				} while(true);
				arch.senderId = tf.getText().trim();
				senderModel.itemChanged(senderList.getSelectedIndex());
			}
		});
		panel.add(editButton);

		deleteButton = new JButton(bundle.getString("label_Delete"));
		deleteButton.setMargin(new Insets(0,0,0,0));
		deleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int row = senderList.getSelectedIndex();
				// Clearing first makes the listener save the form into the row while its index is
				// still valid and reset previousRow to -1 before the row is removed.
				senderList.clearSelection();
				senderModel.removeAt(row);
			}
		});
		panel.add(deleteButton);
		// Nothing is selected at start, so edit and delete stay off until the listener enables
		// them.
		setButtonsEnabled(false);
	}
	
	void chooseTiffFile(JTextField compPaperField2)
	{
		JFileChooser chooser = new JFileChooser();
		try 
		{
			// Opens in the folder of the current path. An empty field gives no parent, and
			// JFileChooser then uses its default directory; errors are ignored and change nothing.
			chooser.setCurrentDirectory(new File(compPaperField2.getText()).getParentFile());
		} catch (Exception e) {}
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(new FileFilter()
		{
			@Override
			public boolean accept(File f)
			{
				// Directories pass so the user can browse; files pass only with a .tif or .tiff
				// ending, in any letter case.
				return f.isDirectory() || f.getName().toLowerCase().endsWith(".tif") || f.getName().toLowerCase().endsWith(".tiff");
			}
			@Override
			public String getDescription()
			{
				return bundle.getString("TIFF_Image");
			}
		});
		// Only an approved choice changes the field; cancelling keeps the old path.
		if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			compPaperField2.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	private void setButtonsEnabled(boolean en)
	{
		editButton.setEnabled(en);
		deleteButton.setEnabled(en);
	}

	private void chooseDirectory(JTextField field)
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		browseInto(chooser, field);
	}


	private void browseInto(JFileChooser chooser, JTextField field)
	{
		try
		{
			// Unlike the TIFF chooser, this opens in the typed path itself.
			chooser.setCurrentDirectory(new File(field.getText()));
		}
		catch(Exception e){}
		if(chooser.showOpenDialog(SenderSettingsPanel.this) == JFileChooser.APPROVE_OPTION)
			field.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	public void setSenders(List<ArchiveRequest> senders)
	{
		// A null list is ignored and leaves the current senders in place.
		if(senders == null)
			return;
		LinkedList<ArchiveRequest> list = new LinkedList<ArchiveRequest>();
		for(ArchiveRequest send : senders)
			list.add(send.copy());
		// Clearing the selection before swapping the model makes the listener save the form into
		// the old model's row and reset previousRow, so no stale index refers into the new list.
		senderList.clearSelection();
		senderModel = new LinkedListModel<ArchiveRequest>(list);
		senderList.setModel(senderModel);
		// Selecting the first row loads it into the form; an empty list leaves the blank card
		// shown by the clear.
		if(!senders.isEmpty())
			senderList.setSelectedIndex(0);
	}

	public List<ArchiveRequest> getSenders()
	{
		// The listener saves only when the selection changes, so the form's values for the current
		// row are written back here before the items are returned.
		int row = senderList.getSelectedIndex();
		if(row >= 0)
			saveRow(row);
		return senderModel.getItems();
	}

	private void saveRow(int row)
	{
		ArchiveRequest archive = senderModel.getElementAt(row);
		archive.folder = localPathField.getText();
		archive.companyPaper = compPaperField.getText();
    archive.companyPaper2 = secondPageField.getText();
    archive.watermarkPaper = watermarkField.getText();
    // With archiving disabled the box does not exist and useArchive is stored as false.
    archive.useArchive = archiveEnabled ? useArchiveBox.isSelected() : false;
	}
}
