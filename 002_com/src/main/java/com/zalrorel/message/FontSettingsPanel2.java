/*
 * Builds a two-tab Swing editor for PCL conversion settings. The first tab holds an only-preview
 * checkbox, a text/PDF radio pair, and a list of fonts beside the list of the selected font's
 * files. The second tab holds a symbol set combo and a skip-eject checkbox. applySettings loads a
 * PclSettings into the controls, and getSettings builds a new PclSettings from them. Button
 * enabled states follow the PDF radio and the current selections, and are kept in step by the
 * selection listeners and setFontControlsEnabled. applySettings must run before the font list is
 * used or getSettings is called, because the font list starts with a DefaultListModel that the
 * handlers cast to the sorted model types.
 */
package com.zalrorel.message;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import com.zalrorel.message.converters.pcl.SymbolSets;
import com.zalrorel.viperclients.common.utils.Generic;

/**
 * Tabbed pane with the PCL conversion settings.
 */
public class FontSettingsPanel2 extends JTabbedPane {

	/**
	 * Loaded once, when the class initialises, for Message.locale, and shared by every instance. A
	 * key missing from the bundle makes getString throw MissingResourceException while the panel
	 * is being built.
	 */
	static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);

	private final JRadioButton pclTextRadio;

	private final JRadioButton pdfRadio;

	private final ButtonGroup radioGroup;

	private final JList<NamedValues> fontList;

	private final JList<String> fontFileList;

	private final JButton addFileButton;

	private final JButton removeFileButton;

	/**
	 * Empty model shown in the list of font files while no font is selected.<br>
	 * Only one single empty object is created for all instances of the
	 * FontSettingsPanel2.
	 */
	private final static LinkedListModel<String> emptyFileModel = new LinkedListModel<>();
	
	private final JButton removeFontButton;

	private final JButton addFontButton;

	private final JCheckBox onlyPreviewCheckBox;

	private final JFileChooser fileChooser;

	/**
	 * The choices come from SymbolSets.ids; applySettings selects the stored id, and getSettings
	 * reads back the selected item's string form.
	 */
	private final JComboBox<String> symbolSetCombo = new JComboBox<>(SymbolSets.ids);

	private final JCheckBox skipEjectCheckBox;

	/**
	 * Model for fonts with comparable items and support of "sorted" insertion of
	 * new items
	 * 
	 * @param <T>
	 *            Type of object contained at this model.
	 */
	static class SortedFontModel<T extends Comparable> extends LinkedListModel<T> {

		/**
		 * Default creator.
		 * @param elements list of items in this model.
		 */
		SortedFontModel(LinkedList<T> elements) {
			super(elements);
		}

		/**
		 * The add-font handler relies on a false result to show its duplicate error and prompt
		 * again. A duplicate is any item whose compareTo against the new object returns 0.
		 */
		@Override
		public boolean addItem(T object) {
			// Rejects duplicates and inserts at the sorted position. binarySearch needs items
			// already in compareTo order, and this method keeps that order. A negative result
			// encodes the insertion point: -3 means insert at index 2. The null comparator means
			// compareTo order.
			int index = Collections.binarySearch(items, object, null);
			if (index >= 0) {
				// Object is already contained at this model
				return false;
			}
			// insertion point is marked with minus (based on binarySearch)
			index = (index * -1) - 1;
			items.add(index, object);
			// Tells the JList that exactly one row was inserted at index, so the new font appears
			// without replacing the model.
			this.fireIntervalAdded(this, index, index);
			return true;
		}
	}

	/** Create and show this panel */
	public FontSettingsPanel2() {
		JPanel mainPanel = new JPanel(new BorderLayout());
		GridBagLayout gridbag = new GridBagLayout();
		JPanel conversionOptions = new JPanel(gridbag);
		// One constraints object is reused for every component. Each block resets every field
		// because setConstraints stores a copy of the constraints, so values left over from the
		// previous component would otherwise carry over.
		GridBagConstraints c = new GridBagConstraints();
		int row = 0;

		// Only preview checkbox
		this.onlyPreviewCheckBox = new JCheckBox(bundle.getString("label_Only_preview"));
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = row;
		c.insets = new Insets(2, 2, 2, 2);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		++row;
		// The component is added first and given its constraints afterwards; GridBagLayout reads
		// the constraints at layout time, so this order works.
		conversionOptions.add(onlyPreviewCheckBox);
		gridbag.setConstraints(onlyPreviewCheckBox, c);

		// PCL settings
		radioGroup = new ButtonGroup();
		this.pclTextRadio = new JRadioButton(bundle.getString("label_PCL_conversion_to_text"));
		radioGroup.add(pclTextRadio);
		// Both radio buttons route to the same handler, which reads pclTextRadio to decide whether
		// the font buttons are enabled.
		pclTextRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onConversionMethodChanged();
			}
		});
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = row;
		c.insets = new Insets(2, 2, 2, 2);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		++row;
		conversionOptions.add(pclTextRadio);
		gridbag.setConstraints(pclTextRadio, c);

		this.pdfRadio = new JRadioButton(bundle.getString("label_PCL_conversion_to_pdf"));
		radioGroup.add(this.pdfRadio);
		this.pdfRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onConversionMethodChanged();
			}
		});
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = row;
		c.insets = new Insets(2, 2, 2, 2);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		++row;
		conversionOptions.add(this.pdfRadio);
		gridbag.setConstraints(this.pdfRadio, c);
		// Label to align elements
		JLabel filler = new JLabel();
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 1;
		// row has already been incremented past the PDF radio (row is 3 here, so gridy is 2),
		// which puts the filler beside that radio. Its weightx of 1.0 takes the spare width so
		// column 0 keeps its preferred size.
		c.gridy = row - 1;
		c.insets = new Insets(2, 2, 2, 2);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 1.0;
		c.weighty = 0.0;
		conversionOptions.add(filler);
		gridbag.setConstraints(filler, c);
		mainPanel.add(conversionOptions, BorderLayout.NORTH);

		JPanel fonts = new JPanel(new BorderLayout());
		fonts.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

		// Panel header
		JLabel fontPanelHeader = new JLabel(bundle.getString("label_Fonts"), SwingConstants.CENTER);
		fontPanelHeader.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		fonts.add(fontPanelHeader, BorderLayout.NORTH);

		this.fontList = new JList<>(new DefaultListModel<NamedValues>());
		fontList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		fontList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent arg0) {
				// Waits for the final event of a selection gesture, so the file model is swapped
				// once rather than on every intermediate step.
				if (!arg0.getValueIsAdjusting()) {
					int selectedIndex = fontList.getSelectedIndex();
					LinkedListModel<NamedValues> model = (LinkedListModel<NamedValues>) Generic.cast(fontList.getModel());
					// Also covers the -1 returned when nothing is selected, for example after the
					// selected font is removed.
					boolean itemSelected = selectedIndex >= 0 && selectedIndex < model.getSize();
					if (itemSelected) {
						NamedValues selectedObject = model.getElementAt(selectedIndex);
						// The file list gets a model built from the selected font's values.
						// Selecting its first entry fires the file list listener, which enables
						// remove-file in PDF mode.
						fontFileList.setModel(new LinkedListModel<>(selectedObject.getValues()));
						if (fontFileList.getModel().getSize() > 0) {
							fontFileList.setSelectedIndex(0);
						}
						// In text mode the buttons are left as setFontControlsEnabled(false) set
						// them, so a selection never re-enables them.
						if (pdfRadio.isSelected()) {
							// Enable the Add file and Remove font buttons if pdf option is selected.
							addFileButton.setEnabled(true);
							// Removal is allowed only when isLocked() is true. Fonts created by
							// the add button pass true, so they can always be removed.
							removeFontButton.setEnabled(selectedObject.isLocked());
						}
					} else {
						// Every instance shares this one model for the "no font selected" state.
						fontFileList.setModel(emptyFileModel);
						if (pdfRadio.isSelected()) {
							removeFontButton.setEnabled(false);
							addFileButton.setEnabled(false);
							removeFileButton.setEnabled(false);
						}
					}
				}
			}
		});
		fonts.add(new JScrollPane(this.fontList), BorderLayout.CENTER);
		JPanel fontButtonBar = new JPanel(new GridLayout(2, 1));

		// Add fonts
		this.addFontButton = new JButton(Icons.addIcon);
		addFontButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String name;
				NamedValues font;
				// Repeats until a unique name is added or the dialog is cancelled. showInputDialog
				// returns null on cancel, which leaves without changes.
				do {
					name = JOptionPane.showInputDialog(FontSettingsPanel2.this, bundle.getString("label_Font_name"));
					if (name == null) {
						return;
					}
					font = new NamedValues(name, new LinkedList<>(), true);
					if (((SortedFontModel<NamedValues>) Generic.cast(fontList.getModel()))
							.addItem(font)) {
						break;
					}
					JOptionPane.showMessageDialog(FontSettingsPanel2.this, bundle.getString("Font_already_exists"),
							bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
				} while (true);
				// Selecting the new font fires the font list listener, which shows its empty file
				// list and enables add-file in PDF mode.
				fontList.setSelectedValue(font, true);
			}
		});
		addFontButton.setMargin(new Insets(0, 0, 0, 0));
		// remove fonts
		this.removeFontButton = new JButton(Icons.removeIcon);
		removeFontButton.setMargin(new Insets(0, 0, 0, 0));
		// Removes the font at the selected index. The button is enabled only while a font with
		// isLocked() true is selected in PDF mode.
		removeFontButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				((LinkedListModel<NamedValues>) Generic.cast(fontList.getModel())).removeAt(fontList.getSelectedIndex());
			}
		});
		fontButtonBar.add(addFontButton);
		fontButtonBar.add(removeFontButton);
		// Add buttons at top of the panel
		JPanel buttonBarWrapper = new JPanel(new BorderLayout());
		buttonBarWrapper.add(fontButtonBar, BorderLayout.NORTH);
		fonts.add(buttonBarWrapper, BorderLayout.WEST);

		// List of font files
		JPanel fontFileListPanel = new JPanel(new BorderLayout());
		fontFileListPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

		// Header of this panel
		JLabel fontFilePanelHeader = new JLabel(bundle.getString("label_Font_files"), SwingConstants.CENTER);
		fontFilePanelHeader.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		fontFileListPanel.add(fontFilePanelHeader, BorderLayout.NORTH);

		this.fontFileList = new JList<>();
		// Several files can be selected at once, so the remove-file handler works on an index
		// array.
		fontFileList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		fontFileList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent arg0) {
				// In text mode the remove-file button keeps the disabled state set by
				// setFontControlsEnabled.
				if (!arg0.getValueIsAdjusting() && pdfRadio.isSelected()) {
					if (fontFileList.getSelectedIndices().length == 0) {
						removeFileButton.setEnabled(false);
					} else {
						removeFileButton.setEnabled(true);
					}
				}
			}
		});
		fontFileListPanel.add(new JScrollPane(fontFileList), BorderLayout.CENTER);

		// File chooser for the add button
		this.fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.setFileFilter(new FileFilter() {
			public boolean accept(File pathname) {
				// Directories must pass the filter, or the user could not navigate into them.
				if (pathname.isDirectory()) {
					return true;
				}
				String name = pathname.getName();
				// The suffix test is case-sensitive: "a.ttf" is listed, "A.TTF" is not.
				if (name.endsWith(".ttf") || name.endsWith(".otf")) {
					return true;
				}
				return false;
			}

			public String getDescription() {
				return "TrueTypeFont(.ttf,.otf)";
			}
		});
		JPanel buttonBar = new JPanel(new GridLayout(2, 1));
		this.addFileButton = new JButton(Icons.addIcon);
		addFileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only APPROVE_OPTION adds anything. Each chosen file is stored by absolute path
				// in the model currently shown, which is the selected font's file model.
				int resultCode = fileChooser.showOpenDialog(FontSettingsPanel2.this);
				if (resultCode == JFileChooser.APPROVE_OPTION) {
					String[] files;
					File[] selectedFiles = fileChooser.getSelectedFiles();
					files = new String[selectedFiles.length];
					for (int i = 0; i < files.length; ++i) {
						files[i] = selectedFiles[i].getAbsolutePath();
					}
					((LinkedListModel<String>) Generic.cast(fontFileList.getModel())).addItems(files);
				}
			}
		});
		addFileButton.setMargin(new Insets(0, 0, 0, 0));

		// remove button
		this.removeFileButton = new JButton(Icons.removeIcon);
		removeFileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Removal needs a selection. clearSelection then fires the file list listener,
				// which disables the remove-file button.
				int[] selectedIndexes = fontFileList.getSelectedIndices();
				if (selectedIndexes.length > 0) {
					((LinkedListModel<String>) Generic.cast(fontFileList.getModel())).removeIndices(selectedIndexes);
					fontFileList.clearSelection();
				}
			}
		});
		removeFileButton.setMargin(new Insets(0, 0, 0, 0));

		buttonBar.add(addFileButton);
		buttonBar.add(removeFileButton);

		buttonBarWrapper = new JPanel(new BorderLayout());
		buttonBarWrapper.add(buttonBar, BorderLayout.NORTH);
		fontFileListPanel.add(buttonBarWrapper, BorderLayout.WEST);
		// Fonts and font files side by side
		JPanel titledSeparator = new JPanel(new GridLayout(1, 2));
		titledSeparator.add(fonts);
		titledSeparator.add(fontFileListPanel);
		mainPanel.add(titledSeparator, BorderLayout.CENTER);
		// This tab panel

		add(mainPanel, bundle.getString("Key_options_tab"));

		// Extra options panel
		gridbag = new GridBagLayout();
		JPanel extraOptionsPanel = new JPanel(gridbag);
		// The second tab gets fresh constraints and starts again at row 0.
		c = new GridBagConstraints();
		row = 0;
		// Symbol set
		JLabel symbolSetLabel = new JLabel(bundle.getString("PCL_symbol_set"));
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = row;
		c.insets = new Insets(2, 2, 2, 2);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		++row;
		extraOptionsPanel.add(symbolSetLabel);
		gridbag.setConstraints(symbolSetLabel, c);

		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 1;
		// row - 1 puts the combo on the label's row, because row was incremented after the label
		// was placed.
		c.gridy = row - 1;
		c.insets = new Insets(2, 2, 2, 2);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		extraOptionsPanel.add(symbolSetCombo);
		gridbag.setConstraints(symbolSetCombo, c);
		// Align label
		JLabel extraAlignLabel = new JLabel();
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 2;
		c.gridy = row - 1;
		c.insets = new Insets(2, 2, 2, 2);
		c.ipadx = 0;
		c.ipady = 0;
		// weightx 1.0 makes this empty label absorb the extra width, keeping the label and combo
		// at the left edge.
		c.weightx = 1.0;
		c.weighty = 0.0;
		extraOptionsPanel.add(extraAlignLabel);
		gridbag.setConstraints(extraAlignLabel, c);
		// Skip eject page
		JLabel skipEjectLabel = new JLabel(bundle.getString("PCL_skip_eject_page"));
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = row;
		c.insets = new Insets(2, 2, 2, 2);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		++row;
		extraOptionsPanel.add(skipEjectLabel);
		gridbag.setConstraints(skipEjectLabel, c);

		this.skipEjectCheckBox = new JCheckBox();
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 1;
		c.gridy = row - 1;
		c.insets = new Insets(2, 2, 2, 2);
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		extraOptionsPanel.add(skipEjectCheckBox);
		gridbag.setConstraints(skipEjectCheckBox, c);

		// Placing the options at NORTH keeps the rows at the top of the tab instead of centring
		// them vertically.
		JPanel wrapper = new JPanel(new BorderLayout());
		wrapper.add(extraOptionsPanel, BorderLayout.NORTH);
		this.add(wrapper, bundle.getString("Extra_options_tab"));
	}

	/**
	 * Text conversion disables every font and file button; PDF conversion restores them according
	 * to the current selections.
	 */
	private void onConversionMethodChanged() {
		if (this.pclTextRadio.isSelected()) {
			setFontControlsEnabled(false);
		} else {
			setFontControlsEnabled(true);
		}
	}

	/**
	 * Each font is copied with copy(), so edits in the panel work on the copies until getSettings
	 * hands them back.
	 */
	public void applySettings(PclSettings settings) {
		this.onlyPreviewCheckBox.setSelected(settings.onlyPreview);
		// Copy all data from config to new structures (to prevent
		// soft links to all objects)
		LinkedList<NamedValues> temp = new LinkedList<>();
		for (NamedValues value : settings.fonts) {
			temp.addLast(value.copy());
		}
		// addItem's binary search assumes this list is already in compareTo order; the list is
		// used in the order given.
		this.fontList.setModel(new SortedFontModel<>(temp));
		// The new font model has no selection, so the file list is reset to the shared empty
		// model.
		this.fontFileList.setModel(emptyFileModel);
		if (settings.conversionMethod == PclSettings.METHOD_TEXT) {
			// setSelected does not fire ActionListeners, so the enabled states are set directly
			// here instead of through onConversionMethodChanged.
			this.pclTextRadio.setSelected(true);
			setFontControlsEnabled(false);
		} else {
			this.pdfRadio.setSelected(true);
			setFontControlsEnabled(true);
		}
		// For this non-editable combo, an id that is not among the choices leaves the current
		// selection unchanged.
		this.symbolSetCombo.setSelectedItem(settings.symbolSetId);
		this.skipEjectCheckBox.setSelected(settings.skipEjectPage);
	}

	boolean isTextConversion() {
		return pclTextRadio.isSelected();
	}

	PclSettings getSettings() {
		// The PDF radio is treated as selected whenever the text radio is not.
		byte method = this.pclTextRadio.isSelected() ? PclSettings.METHOD_TEXT : PclSettings.METHOD_PDF;
		return new PclSettings(
				method,
				((SortedFontModel<NamedValues>) Generic.cast(fontList.getModel())).getItems(),
				onlyPreviewCheckBox.isSelected(),
				symbolSetCombo.getSelectedItem().toString(),
				skipEjectCheckBox.isSelected());
	}

	/**
	 * This method is used to update enabled state for a set of internal font
	 * buttons
	 * @param enabled
	 *            the state of all buttons
	 */
	private void setFontControlsEnabled(boolean enabled) {
		// Disabling always succeeds without reading any selections. Enabling reproduces the rules
		// of the two list listeners.
		if (!enabled) {
			addFontButton.setEnabled(false);
			removeFontButton.setEnabled(false);
			addFileButton.setEnabled(false);
			removeFileButton.setEnabled(false);
			return;
		} else {
			addFontButton.setEnabled(true);

			int selectedIndex = fontList.getSelectedIndex();
			if (selectedIndex >= 0) {
				addFileButton.setEnabled(true);
				NamedValues selectedObject = fontList.getModel().getElementAt(selectedIndex);
				removeFontButton.setEnabled(selectedObject.isLocked());
				// selectedIndex is reused here to hold the number of selected files, not an index.
				selectedIndex = fontFileList.getSelectedIndices().length;
				if (selectedIndex > 0) {
					removeFileButton.setEnabled(true);
				} else {
					removeFileButton.setEnabled(false);
				}
			} else {
				addFileButton.setEnabled(false);
				removeFileButton.setEnabled(false);
				removeFontButton.setEnabled(false);
			}
		}
	}
}
