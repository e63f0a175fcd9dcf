/*
 * Shows a modal dialog where the user picks filters for exporting documents to a ZIP archive and
 * the file to write. The filters are an ID range, a multi-select list of status texts and a date
 * range on a chosen date field, plus a flag to delete the documents from the archive afterwards.
 * Each checkbox enables its own inputs, and every change re-runs updateExportButton so Export is
 * only clickable when some filter applies. Pressing Export asks for a file, adds the .zip
 * extension when needed, and closes the dialog. The caller shows the dialog, which blocks because
 * it is modal, then reads getFile and, when that is non-null, getOptions.
 */
package com.zalrorel.message;

import com.app.ui.EscapeCloser;
import com.zalrorel.viperclients.common.util.UserPrefs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;

public class ExportDialog extends JDialog{

	/**
	 * Loaded once when the class is initialised, using Message.locale. Every visible text comes
	 * from it, so a missing key makes getString throw MissingResourceException while the dialog is
	 * being built.
	 */
	static ResourceBundle messages				= ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);

	private JCheckBox		withIdBox;
	private JSpinner		startSpinner;
	private JSpinner		endSpinner;
	private JCheckBox		withStatusBox;
	private JList<String>	statusList;
	private JCheckBox		withDateBox;
	private JComboBox<String> fieldCombo;
	private JFormattedTextField startDateField;
	private JFormattedTextField endDateField;
	private JCheckBox		deleteBox;
	private JButton			exportButton;
	
	/**
	 * Shared by both date fields, so they parse and display with the same day.month.year pattern.
	 * The time of day is not shown.
	 */
	private final DefaultFormatterFactory dateFormatterFactory					= new DefaultFormatterFactory(new DateFormatter(new SimpleDateFormat("dd.MM.yyyy")));
	/**
	 * Set only by the Export button and cleared by Cancel. It is the result read through getFile.
	 */
	private File		file;

	/**
	 * JDialog has separate constructors for Dialog and Frame owners, so the right one is picked
	 * here. A null parent fails the instanceof test and takes the Frame path. Any other kind of
	 * Window fails the cast with ClassCastException.
	 */
	public static ExportDialog create(Window parent){
		if(parent instanceof Dialog)
			return new ExportDialog((Dialog)parent);
		else
			return new ExportDialog((Frame)parent);
	}
	
	
	private ExportDialog(Dialog parent) {
		// The third argument makes the dialog modal, so setVisible(true) blocks the caller until
		// Export or Cancel disposes it.
		super(parent, messages.getString("Export"), true);
		buildLayout();
	}

	private ExportDialog(Frame parent){
		super(parent, messages.getString("Export"), true);
		buildLayout();
	}	
	/**
	 * The listeners created here refer to components that are assigned further down. This works
	 * because they run only on user events, after the whole layout has been built. Column 0 holds
	 * section checkboxes and right-aligned labels indented by 20 pixels, and columns 1 and 2 hold
	 * the inputs.
	 */
	private void buildLayout() {
		GridBagLayout gridBagLayout=new GridBagLayout();
		GridBagConstraints constraints=new GridBagConstraints();
		JPanel gridPanel = new JPanel();
		gridPanel.setLayout(gridBagLayout);		
		
		withIdBox = new JCheckBox(messages.getString("With_ID_between"));
		withIdBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				boolean selected=withIdBox.isSelected();
				startSpinner.setEnabled(selected);
				endSpinner.setEnabled(selected);
				updateExportButton();
			}
		});
		constraints=new GridBagConstraints(0, 0, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0),0,0);
		gridPanel.add(withIdBox);
		gridBagLayout.setConstraints(withIdBox, constraints);
		JLabel idStartLabel = new JLabel(messages.getString("start"));
		constraints=new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,20,0,0),0,0);
		gridPanel.add(idStartLabel);
		gridBagLayout.setConstraints(idStartLabel, constraints);
		// A default SpinnerNumberModel holds an Integer 0 with step 1 and no maximum. Setting the
		// minimum to 0 keeps IDs from going negative, and getOptions relies on the value being an
		// Integer.
		SpinnerNumberModel startModel = new SpinnerNumberModel();
		startModel.setMinimum(0);
		startSpinner = new JSpinner(startModel);
		startSpinner.setEnabled(false);
		constraints=new GridBagConstraints(1, 1, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,0),0,0);
		gridPanel.add(startSpinner);
		gridBagLayout.setConstraints(startSpinner, constraints);
		JLabel idEndLabel = new JLabel(messages.getString("end"));
		constraints=new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,20,0,0),0,0);
		gridPanel.add(idEndLabel);
		gridBagLayout.setConstraints(idEndLabel, constraints);
		SpinnerNumberModel endModel = new SpinnerNumberModel();
		endModel.setMinimum(0);
		endSpinner = new JSpinner(endModel);
		endSpinner.setEnabled(false);
		constraints=new GridBagConstraints(1, 2, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,0),0,0);
		gridPanel.add(endSpinner);
		gridBagLayout.setConstraints(endSpinner, constraints);
		
		withStatusBox = new JCheckBox(messages.getString("With_status"));
		withStatusBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				statusList.setEnabled(withStatusBox.isSelected());
				updateExportButton();
			}
		});
		constraints=new GridBagConstraints(0, 3, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0),0,0);
		gridPanel.add(withStatusBox);
		gridBagLayout.setConstraints(withStatusBox, constraints);
		
		// The TreeSet sorts the texts alphabetically and drops duplicates. If two codes map to the
		// same text, the list shows a single entry for them.
		SortedSet<String> statuses = new TreeSet<String>(Arrays.asList(
			StatusDisplay.getStatusText("-1", false),
			StatusDisplay.getStatusText("-2", false),
			StatusDisplay.getStatusText("2", false),
			StatusDisplay.getStatusText("10", false),
			StatusDisplay.getStatusText("100010", false),
			StatusDisplay.getStatusText("101010", false),
			StatusDisplay.getStatusText("101010", true),
			StatusDisplay.getStatusText("102010", false),
			StatusDisplay.getStatusText("102010", true),
			StatusDisplay.getStatusText("103010", false),
			StatusDisplay.getStatusText("104010", false),
			StatusDisplay.getStatusText("104010", true),
			StatusDisplay.getStatusText("105010", false),
			StatusDisplay.getStatusText("105010", true),
			StatusDisplay.getStatusText("20", false),
			StatusDisplay.getStatusText("24", false),
			StatusDisplay.getStatusText("25", false),
			StatusDisplay.getStatusText("26", false),
			StatusDisplay.getStatusText("27", false),
			StatusDisplay.getStatusText("29", false),
			messages.getString("Status_downloaded"),
			messages.getString("Status_sent"),
			messages.getString("Unknown")
		));
		// Each list entry is the display text itself, and getOptions passes exactly these strings
		// on as the selected statuses.
		statusList = new JList<String>(statuses.toArray(new String[statuses.size()]));
		statusList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		statusList.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				// Skips the intermediate events fired while a selection is still being dragged, so
				// the button is updated once per finished change.
				if(!e.getValueIsAdjusting()){
					updateExportButton();
				}
			}
		});
		statusList.setVisibleRowCount(5);
		statusList.setEnabled(false);
		JScrollPane statusScroller = new JScrollPane(statusList);
		// The scroller spans rows 4 to 6 in columns 1 and 2. With a visible row count of 5 it
		// shows five statuses before scrolling.
		constraints=new GridBagConstraints(1, 4, 2, 3, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,5,0,0),0,0);
		gridPanel.add(statusScroller);
		gridBagLayout.setConstraints(statusScroller, constraints);
		
		JLabel anfuellLabel = new JLabel(" ");	//this label is needed to elongate the dialog
		// An empty cell in column 4 with 30 pixels of internal padding. It adds width to the right
		// of the status list.
		constraints=new GridBagConstraints(4, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,5,0,0),30,0);
		gridPanel.add(anfuellLabel);
		gridBagLayout.setConstraints(anfuellLabel, constraints);
		
		withDateBox = new JCheckBox(messages.getString("With_date_between"));
		// Starts selected, while the ID and status sections start unchecked. This matches the date
		// inputs being enabled and the Export button, enabled by default, being valid at first.
		withDateBox.setSelected(true);
		withDateBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				boolean selected=withDateBox.isSelected();
				fieldCombo.setEnabled(selected);
				startDateField.setEnabled(selected);
				endDateField.setEnabled(selected);
				updateExportButton();
			}
		});
		constraints=new GridBagConstraints(0, 7, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0),0,0);
		gridPanel.add(withDateBox);
		gridBagLayout.setConstraints(withDateBox, constraints);
		JLabel dateFieldLabel = new JLabel(messages.getString("field"));
		constraints=new GridBagConstraints(0, 8, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,20,0,0),0,0);
		gridPanel.add(dateFieldLabel);
		gridBagLayout.setConstraints(dateFieldLabel, constraints);
		
		fieldCombo = new JComboBox<String>(new String[]{
			messages.getString("Uploaded"),
			messages.getString("Document_Date"),
			messages.getString("Received_by_Gateway"),
			messages.getString("Gateway_Finished"),
			messages.getString("Downloaded"),
			messages.getString("Updated")
		});		
		constraints=new GridBagConstraints(1, 8, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,0),0,0);
		gridPanel.add(fieldCombo);
		gridBagLayout.setConstraints(fieldCombo, constraints);
		
		JLabel dateStartLabel = new JLabel(messages.getString("start"));
		constraints=new GridBagConstraints(0, 9, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,20,0,0),0,0);
		gridPanel.add(dateStartLabel);
		gridBagLayout.setConstraints(dateStartLabel, constraints);
		
		startDateField = new JFormattedTextField(dateFormatterFactory);
		// Both fields start at the current date. ExportOptions later widens them to whole days.
		startDateField.setValue(new Date());
		constraints=new GridBagConstraints(1, 9, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,0),0,0);
		gridPanel.add(startDateField);
		gridBagLayout.setConstraints(startDateField, constraints);
		JLabel dateEndLabel = new JLabel(messages.getString("end"));
		constraints=new GridBagConstraints(0, 10, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,20,0,0),0,0);
		gridPanel.add(dateEndLabel);
		gridBagLayout.setConstraints(dateEndLabel, constraints);
		
		endDateField = new JFormattedTextField(dateFormatterFactory);
		endDateField.setValue(new Date());
		constraints=new GridBagConstraints(1, 10, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,0),0,0);
		gridPanel.add(endDateField);
		gridBagLayout.setConstraints(endDateField, constraints);
		
		
		deleteBox = new JCheckBox(messages.getString("Delete_documents_from_archive"));
		constraints=new GridBagConstraints(0, 11, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0),0,0);
		gridPanel.add(deleteBox);
		gridBagLayout.setConstraints(deleteBox, constraints);
		
		getContentPane().add(gridPanel, BorderLayout.CENTER);
		
		
		JPanel panel=new JPanel(new FlowLayout(FlowLayout.RIGHT));
		exportButton=new JButton(messages.getString("Export"));		
		exportButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				JFileChooser fileChooser=new JFileChooser();
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fileChooser.setFileFilter(new FileFilter() {
					@Override
					public boolean accept(File f) {
						// Directories must pass the filter, or the user could not navigate into
						// them in the chooser.
						return f.isDirectory() || f.getName().toLowerCase().endsWith(".zip");
					}
					@Override
					public String getDescription() {
						return "*.zip";
					}
				});
				fileChooser.setApproveButtonText(messages.getString("Export"));
				// Opens in the directory stored under the key ExportArchive, which is the
				// directory of the last successful export.
				fileChooser.setCurrentDirectory(UserPrefs.getInstance("Message").getDirectory("ExportArchive"));
				if(fileChooser.showSaveDialog(ExportDialog.this)==JFileChooser.APPROVE_OPTION){
					file=fileChooser.getSelectedFile();
					// This check ignores letter case, like the filter. A name ending in ".ZIP" is
					// kept as it is.
					if(!file.getName().toLowerCase().endsWith(".zip"))
						file=new File(file.getParent(), file.getName()+".zip");
					// Saves the chosen directory under the same key that setCurrentDirectory
					// reads, so the next export starts there.
					UserPrefs.getInstance("Message").putDirectory(file.getParentFile(), "ExportArchive");
					// Closing the modal dialog returns control to whoever called setVisible(true).
					// The file and the component states are still readable afterwards through
					// getFile and getOptions.
					setVisible(false);
					dispose();					
				}
			}
		});
		panel.add(exportButton);
		JButton cancelButton=new JButton(messages.getString("jButtonCancel_Text"));
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
				// Cleared so that a caller checking getFile sees null and does not export.
				file=null;
			}
		});
		panel.add(cancelButton);
		getContentPane().add(panel, BorderLayout.SOUTH);
		
		pack();
		
		// Centres on the whole screen, not on the parent. pack() must run first, or getWidth and
		// getHeight would still be 0.
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((size.width - getWidth()) / 2, (size.height - getHeight()) / 2);
		setResizable(false);
		EscapeCloser.installEscapeClose(this);
	}


	/**
	 * When the status filter is on, its selection alone decides the button, whatever the other
	 * boxes say. Example: status on with one item selected, ID and date off gives enabled. Status
	 * on with nothing selected gives disabled even if ID is on. Status off gives enabled when ID
	 * or date is on.
	 */
	private void updateExportButton() {
		if(withStatusBox.isSelected()){
			if(statusList.getSelectedValuesList().isEmpty())
				exportButton.setEnabled(false);
			else
				exportButton.setEnabled(true);			
		}else{
			exportButton.setEnabled(withIdBox.isSelected()||withDateBox.isSelected());
		}
	}

	/**
	 * Null until an export is confirmed and after a cancel. Otherwise the path always ends in
	 * ".zip", in any letter case.
	 */
	public File getFile(){
		return file;
	}
	
	/**
	 * An immutable snapshot of the dialog's choices. Values of disabled sections are still filled
	 * in, so consumers must check the enabled flags before using them.
	 */
	static class ExportOptions{
		private final boolean dateEnabled;
		private final boolean idEnabled;
		private final boolean statusEnabled;
		private final boolean deleteAfterExport;
		private final String field;
		private final Date startDate;
		private final Date endDate;
		private final int startValue;
		private final int endValue;
		private final Set<String> statusSet;
		private final String[] statusArray;
		public ExportOptions(boolean dateEnabled, boolean idEnabled, boolean statusEnabled, boolean deleteAfterExport, String field, Date startDate, Date endDate, int startValue, int endValue, List<String> statusList){
			this.dateEnabled=dateEnabled;
			this.idEnabled=idEnabled;
			this.statusEnabled=statusEnabled;
			this.deleteAfterExport=deleteAfterExport;
			this.field=field;
			// The start date is moved back to 00:00:00.000 and the end date forward to
			// 23:59:59.999 in the default time zone, so the range covers both whole days. Example:
			// an end value at 14:30 becomes 23:59:59.999 of that day. A null date throws
			// NullPointerException here.
			GregorianCalendar startCalendar = new GregorianCalendar();
			startCalendar.setTimeInMillis(startDate.getTime());
			startCalendar.set(Calendar.HOUR_OF_DAY, 0);
			startCalendar.set(Calendar.MINUTE, 0);
			startCalendar.set(Calendar.SECOND, 0);
			startCalendar.set(Calendar.MILLISECOND, 0);
			this.startDate = startCalendar.getTime();
			GregorianCalendar endCalendar = new GregorianCalendar();
			endCalendar.setTimeInMillis(endDate.getTime());
			endCalendar.set(Calendar.HOUR_OF_DAY, 23);
			endCalendar.set(Calendar.MINUTE, 59);
			endCalendar.set(Calendar.SECOND, 59);
			endCalendar.set(Calendar.MILLISECOND, 999);
			this.endDate = endCalendar.getTime();
			this.startValue=startValue;
			this.endValue=endValue;
			// The array keeps the list's order, which is alphabetical because of the TreeSet. The
			// set gives containsStatus fast lookups.
			this.statusArray = statusList.toArray(new String[statusList.size()]);
			this.statusSet = new HashSet<String>(statusList);
		}
		public boolean isDateEnabled() {
			return dateEnabled;
		}
		public boolean isIdEnabled() {
			return idEnabled;
		}
		public boolean isStatusEnabled() {
			return statusEnabled;
		}
		public boolean isDeleteAfterExport() {
			return deleteAfterExport;
		}
		public String getField() {
			return field;
		}
		public Date getStartDate() {
			return startDate;
		}
		public Date getEndDate() {
			return endDate;
		}
		public int getStartValue() {
			return startValue;
		}
		public int getEndValue() {
			return endValue;
		}
		public boolean containsStatus(String status) {
			return statusSet.contains(status);
		}
		public String[] getStatuses() {
			return statusArray;
		}		
	}
	public ExportOptions getOptions(){
		// The field value is the combo's localized display text, not a key. The spinner values are
		// unboxed from Integer.
		return new ExportOptions(withDateBox.isSelected(), withIdBox.isSelected(), withStatusBox.isSelected(), deleteBox.isSelected(), (String)fieldCombo.getSelectedItem(), (Date)startDateField.getValue(), (Date)endDateField.getValue(), (Integer)startSpinner.getValue(), (Integer)endSpinner.getValue(), statusList.getSelectedValuesList());
	}
	 
	/**
	 * Opens the dialog over an empty frame so it can be tried on its own. Nothing is exported.
	 */
	public static void main(String[] args){
		JFrame frame = new JFrame("Test");
		ExportDialog dlg = ExportDialog.create(frame);
		frame.pack();
		frame.setVisible(true);
		dlg.setVisible(true);		
	}
}
