/*
 * Shows a modal dialog where the user picks export filters (ID range, status values, a date range
 * on a chosen field, delete-after-export) and then a target ZIP file. Each filter checkbox enables
 * its own editors and calls updateExportButton, which enables Export only while the choices form a
 * usable filter. Export opens a save chooser; on approval the file, forced to end in .zip, is
 * stored and the dialog closes, while Cancel clears it. After the modal setVisible(true) returns,
 * callers read getSelectedFile and getExportInfo, whose nested ExportInfo snapshots the controls
 * and stretches the dates to whole days.
 */
package com.zalrorel.message;

import com.app.ui.EscapeCloser;
import com.zalrorel.viperclients.common.utils.DirectorySettings;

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
import java.util.ResourceBundle;
import java.util.Set;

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
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;

public class ExportDialog extends JDialog
{
  /**
   * Shared by all instances and loaded once for Message.locale; every caption in the dialog comes
   * from it.
   */
  static ResourceBundle messages = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
  private JCheckBox withIdCheck;
  private JSpinner startIdSpinner;
  private JSpinner endIdSpinner;
  private JCheckBox statusCheck;
  private JList statusList;
  private JCheckBox dateCheck;
  private JComboBox fieldCombo;
  private JFormattedTextField startDateField;
  private JFormattedTextField endDateField;
  private JCheckBox deleteCheck;
  private JButton exportButton;
  /**
   * One factory serves both date fields, so both parse and show the same day.month.four-digit-year
   * pattern; input that fails to parse leaves the field's last valid Date as its value.
   */
  private final DefaultFormatterFactory dateFormatterFactory = new DefaultFormatterFactory(new DateFormatter(new SimpleDateFormat("dd.MM.yyyy")));
  /**
   * Set only when a file is approved in the chooser and cleared by Cancel; null after the dialog
   * closes means there is no export target.
   */
  private File selectedFile;

  /**
   * Any owner that is not a Dialog, including null, goes to the Frame constructor, so a Window of
   * another subtype raises ClassCastException at the cast.
   */
  public static ExportDialog create(Window owner)
  {
    if ((owner instanceof Dialog)) {
      return new ExportDialog((Dialog)owner);
    }
    return new ExportDialog((Frame)owner);
  }

  private ExportDialog(Dialog owner) {
    super(owner, messages.getString("Export"), true);
    buildLayout();
  }

  private ExportDialog(Frame owner) {
    super(owner, messages.getString("Export"), true);
    buildLayout();
  }

  /**
   * Builds a twelve-row GridBagLayout form in the centre and a button row at the bottom, then
   * sizes, centres and locks the dialog. One GridBagConstraints object is reused for every
   * component, so each block reassigns the fields it relies on. setConstraints stores a copy,
   * which is why later edits do not disturb components already placed.
   */
  private void buildLayout() {
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    JPanel centerPanel = new JPanel();
    centerPanel.setLayout(layout);

    this.withIdCheck = new JCheckBox(messages.getString("With_ID_between"));
    this.withIdCheck.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev) {
        // Start and end IDs are editable only while the ID filter is ticked; the button state is
        // then recomputed.
        boolean enab = ExportDialog.this.withIdCheck.isSelected();
        ExportDialog.this.startIdSpinner.setEnabled(enab);
        ExportDialog.this.endIdSpinner.setEnabled(enab);
        ExportDialog.this.updateExportButton();
      }
    });
    JCheckBox withIdCheck = this.withIdCheck;
    // Anchor 17 is WEST and fill 0 is NONE; checkboxes sit at column 0 spanning three columns,
    // above the indented labels and editors.
    constraints.anchor = 17;
    constraints.fill = 0;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.gridwidth = 3;
    constraints.gridheight = 1;
    constraints.weightx = 0.0D;

    centerPanel.add(withIdCheck);
    layout.setConstraints(withIdCheck, constraints);

    JLabel idStartLabel = new JLabel(messages.getString("start"));
    // Anchor 13 is EAST so each label hugs its editor in column 1; the 20-pixel left inset indents
    // it under the checkbox.
    constraints.anchor = 13;
    constraints.fill = 0;
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.insets = new Insets(0, 20, 0, 0);
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.weightx = 0.0D;

    centerPanel.add(idStartLabel);
    layout.setConstraints(idStartLabel, constraints);

    SpinnerNumberModel model = new SpinnerNumberModel();
    // Minimum 0 and no maximum; the default model holds Integer values, which getExportInfo relies
    // on when it casts.
    model.setMinimum(Integer.valueOf(0));
    this.startIdSpinner = new JSpinner(model);
    this.startIdSpinner.setEnabled(false);
    JSpinner startIdSpinner = this.startIdSpinner;
    constraints.anchor = 17;
    // Fill 2 is HORIZONTAL, so the spinner stretches across its two columns.
    constraints.fill = 2;
    constraints.gridx = 1;
    constraints.gridy = 1;
    constraints.insets = new Insets(0, 5, 0, 0);
    constraints.gridwidth = 2;
    constraints.gridheight = 1;
    constraints.weightx = 0.0D;

    centerPanel.add(startIdSpinner);
    layout.setConstraints(startIdSpinner, constraints);

    JLabel idEndLabel = new JLabel(messages.getString("end"));
    constraints.anchor = 13;
    constraints.fill = 0;
    constraints.gridx = 0;
    constraints.gridy = 2;
    constraints.insets = new Insets(0, 20, 0, 0);
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.weightx = 0.0D;

    centerPanel.add(idEndLabel);
    layout.setConstraints(idEndLabel, constraints);

    model = new SpinnerNumberModel();
    model.setMinimum(Integer.valueOf(0));
    this.endIdSpinner = new JSpinner(model);
    this.endIdSpinner.setEnabled(false);
    JSpinner endIdSpinner = this.endIdSpinner;
    constraints.anchor = 17;
    constraints.fill = 2;
    constraints.gridx = 1;
    constraints.gridy = 2;
    constraints.insets = new Insets(0, 5, 0, 0);
    constraints.gridwidth = 2;
    constraints.gridheight = 1;
    constraints.weightx = 0.0D;

    centerPanel.add(endIdSpinner);
    layout.setConstraints(endIdSpinner, constraints);

    this.statusCheck = new JCheckBox(messages.getString("With_status"));
    this.statusCheck.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev) {
        ExportDialog.this.statusList.setEnabled(ExportDialog.this.statusCheck.isSelected());
        ExportDialog.this.updateExportButton();
      }
    });
    JCheckBox statusCheck = this.statusCheck;
    constraints.anchor = 17;
    constraints.fill = 0;
    constraints.gridx = 0;
    constraints.gridy = 3;
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.gridwidth = 3;
    constraints.gridheight = 1;
    constraints.weightx = 0.0D;

    centerPanel.add(statusCheck);
    layout.setConstraints(statusCheck, constraints);

    // The list holds the texts returned by MessageStatusLabels.statusText, not the raw codes, so
    // these texts are what ExportInfo receives; several codes appear twice, once with false and
    // once with true.
    this.statusList = new JList(new String[] { MessageStatusLabels.statusText("-1", false), 
      MessageStatusLabels.statusText("-2", false), MessageStatusLabels.statusText("2", false), MessageStatusLabels.statusText("10", false), MessageStatusLabels.statusText("100010", false), MessageStatusLabels.statusText("101010", false), MessageStatusLabels.statusText("101010", true), MessageStatusLabels.statusText("102010", false), MessageStatusLabels.statusText("102010", true), MessageStatusLabels.statusText("103010", false), MessageStatusLabels.statusText("104010", false), MessageStatusLabels.statusText("104010", true), MessageStatusLabels.statusText("105010", false), MessageStatusLabels.statusText("105010", true), MessageStatusLabels.statusText("20", false), MessageStatusLabels.statusText("24", false), MessageStatusLabels.statusText("25", false), MessageStatusLabels.statusText("26", false), MessageStatusLabels.statusText("27", false), MessageStatusLabels.statusText("29", false) });

    // Mode 2 is MULTIPLE_INTERVAL_SELECTION, allowing any combination of statuses.
    this.statusList.setSelectionMode(2);
    this.statusList.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent ev) {
        // Ignores the events fired while a selection drag is in progress and recomputes only once
        // the selection settles.
        if (!ev.getValueIsAdjusting())
          ExportDialog.this.updateExportButton();
      }
    });
    this.statusList.setVisibleRowCount(5);
    this.statusList.setEnabled(false);

    JScrollPane statusScrollPane = new JScrollPane(this.statusList);
    constraints.anchor = 17;
    constraints.fill = 0;
    constraints.gridx = 1;
    constraints.gridy = 4;
    constraints.insets = new Insets(0, 5, 0, 0);
    constraints.gridwidth = 2;
    // Three rows tall (rows 4 to 6), which is why the date checkbox begins at row 7.
    constraints.gridheight = 3;
    constraints.weightx = 0.0D;

    centerPanel.add(statusScrollPane);
    layout.setConstraints(statusScrollPane, constraints);

    JLabel bottomSpaceLabel = new JLabel(" ");
    constraints.anchor = 17;
    constraints.fill = 0;
    constraints.gridx = 4;
    constraints.gridy = 4;
    constraints.insets = new Insets(0, 5, 0, 0);
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    // ipadx 30 widens this blank label in column 4 to add space at the right; no block above this
    // one sets ipadx, so it has to be reset afterwards.
    constraints.ipadx = 30;
    constraints.weightx = 0.0D;

    centerPanel.add(bottomSpaceLabel);
    layout.setConstraints(bottomSpaceLabel, constraints);

    this.dateCheck = new JCheckBox(messages.getString("With_date_between"));
    // Pre-ticked with its combo and date fields left enabled, so the dialog opens with a date
    // filter active and Export enabled.
    this.dateCheck.setSelected(true);
    this.dateCheck.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev) {
        boolean enab = ExportDialog.this.dateCheck.isSelected();
        ExportDialog.this.fieldCombo.setEnabled(enab);
        ExportDialog.this.startDateField.setEnabled(enab);
        ExportDialog.this.endDateField.setEnabled(enab);
        ExportDialog.this.updateExportButton();
      }
    });
    JCheckBox dateCheck = this.dateCheck;
    constraints.anchor = 17;
    constraints.fill = 0;
    constraints.gridx = 0;
    constraints.gridy = 7;
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.gridwidth = 3;
    constraints.gridheight = 1;
    constraints.weightx = 0.0D;
    // Resets the spacer's padding; without this every later component would get 30 extra pixels of
    // width.
    constraints.ipadx = 0;

    centerPanel.add(dateCheck);
    layout.setConstraints(dateCheck, constraints);

    JLabel dataFieldLabel = new JLabel(messages.getString("field"));
    constraints.anchor = 13;
    constraints.fill = 0;
    constraints.gridx = 0;
    constraints.gridy = 8;
    constraints.insets = new Insets(0, 20, 0, 0);
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.weightx = 0.0D;

    centerPanel.add(dataFieldLabel);
    layout.setConstraints(dataFieldLabel, constraints);

    // The chosen caption string itself becomes ExportInfo's field, so it is localised text from
    // the bundle.
    this.fieldCombo = new JComboBox(new String[] { messages.getString("Uploaded"), 
      messages.getString("Document_Date"), 
      messages.getString("Received_by_Gateway"), 
      messages.getString("Gateway_Finished"), 
      messages.getString("Downloaded"), messages.getString("Updated") });

    JComboBox fieldCombo = this.fieldCombo;
    constraints.anchor = 17;
    constraints.fill = 2;
    constraints.gridx = 1;
    constraints.gridy = 8;
    constraints.insets = new Insets(0, 5, 0, 0);
    constraints.gridwidth = 2;
    constraints.gridheight = 1;
    constraints.weightx = 0.0D;

    centerPanel.add(fieldCombo);
    layout.setConstraints(fieldCombo, constraints);

    JLabel startDateLabel = new JLabel(messages.getString("start"));
    constraints.anchor = 13;
    constraints.fill = 0;
    constraints.gridx = 0;
    constraints.gridy = 9;
    constraints.insets = new Insets(0, 20, 0, 0);
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.weightx = 0.0D;

    centerPanel.add(startDateLabel);
    layout.setConstraints(startDateLabel, constraints);

    this.startDateField = new JFormattedTextField(this.dateFormatterFactory);
    // Both fields default to the current moment, which ExportInfo widens to cover today from
    // midnight to the last millisecond.
    this.startDateField.setValue(new Date());
    JFormattedTextField startDateField = this.startDateField;
    constraints.anchor = 17;
    constraints.fill = 2;
    constraints.gridx = 1;
    constraints.gridy = 9;
    constraints.insets = new Insets(0, 5, 0, 0);
    constraints.gridwidth = 2;
    constraints.gridheight = 1;
    constraints.weightx = 0.0D;

    centerPanel.add(startDateField);
    layout.setConstraints(startDateField, constraints);

    JLabel endDateLabel = new JLabel(messages.getString("end"));
    constraints.anchor = 13;
    constraints.fill = 0;
    constraints.gridx = 0;
    constraints.gridy = 10;
    constraints.insets = new Insets(0, 20, 0, 0);
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.weightx = 0.0D;

    centerPanel.add(endDateLabel);
    layout.setConstraints(endDateLabel, constraints);

    this.endDateField = new JFormattedTextField(this.dateFormatterFactory);
    this.endDateField.setValue(new Date());
    JFormattedTextField endDateField = this.endDateField;
    constraints.anchor = 17;
    constraints.fill = 2;
    constraints.gridx = 1;
    constraints.gridy = 10;
    constraints.insets = new Insets(0, 5, 0, 0);
    constraints.gridwidth = 2;
    constraints.gridheight = 1;
    constraints.weightx = 0.0D;

    centerPanel.add(endDateField);
    layout.setConstraints(endDateField, constraints);

    this.deleteCheck = new JCheckBox(messages.getString("Delete_documents_from_archive"));
    JCheckBox deleteCheck = this.deleteCheck;
    constraints.anchor = 17;
    constraints.fill = 0;
    constraints.gridx = 0;
    constraints.gridy = 11;
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.gridwidth = 3;
    constraints.gridheight = 1;
    constraints.weightx = 0.0D;

    centerPanel.add(deleteCheck);
    layout.setConstraints(deleteCheck, constraints);

    getContentPane().add(centerPanel, "Center");

    // Alignment 2 is FlowLayout.RIGHT, so Export and Cancel sit at the right edge.
    JPanel buttonPanel = new JPanel(new FlowLayout(2));
    this.exportButton = new JButton(messages.getString("Export"));
    this.exportButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev) {
        JFileChooser fc = new JFileChooser();
        // Mode 0 is FILES_ONLY.
        fc.setFileSelectionMode(0);
        fc.setFileFilter(new FileFilter()
        {
          @Override
          public boolean accept(File f) {
            // Directories stay visible for navigation; among files, only names ending in .zip in
            // any letter case are listed.
            return (f.isDirectory()) || (f.getName().toLowerCase().endsWith(".zip"));
          }

          @Override
          public String getDescription() {
            return "*.zip";
          }
        });
        fc.setApproveButtonText(ExportDialog.messages.getString("Export"));
        // Opens in the folder last stored for the Message module under ExportArchive, which the
        // approve branch below updates.
        fc.setCurrentDirectory(DirectorySettings.forModule("Message").getDirectory("ExportArchive"));
        // 0 is APPROVE_OPTION; if the chooser is cancelled nothing changes and this dialog stays
        // open.
        if (fc.showSaveDialog(ExportDialog.this) == 0) {
          ExportDialog.this.selectedFile = fc.getSelectedFile();
          // Appends the extension when it is missing, e.g. "archive" becomes "archive.zip", while
          // "Archive.ZIP" is kept because the check lowercases the name.
          if (!ExportDialog.this.selectedFile.getName().toLowerCase().endsWith(".zip")) {
            ExportDialog.this.selectedFile = new File(ExportDialog.this.selectedFile.getParent(), ExportDialog.this.selectedFile.getName() + ".zip");
          }
          // Stores the target's folder so the next export starts there.
          DirectorySettings.forModule("Message").setDirectory(ExportDialog.this.selectedFile.getParentFile(), "ExportArchive");
          // Hiding the modal dialog lets the caller's setVisible(true) return so it can read the
          // results.
          ExportDialog.this.setVisible(false);
          ExportDialog.this.dispose();
        }
      }
    });
    buttonPanel.add(this.exportButton);

    JButton cancelButton = new JButton(messages.getString("jButtonCancel_Text"));
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev) {
        ExportDialog.this.setVisible(false);
        ExportDialog.this.dispose();
        // getSelectedFile therefore reports null after Cancel.
        ExportDialog.this.selectedFile = null;
      }
    });
    buttonPanel.add(cancelButton);

    getContentPane().add(buttonPanel, "South");
    pack();

    // Centres the packed dialog on the screen: a 400x300 dialog on a 1920x1080 screen lands at
    // (760, 390).
    Dimension dimScreen = Toolkit.getDefaultToolkit().getScreenSize();
    setLocation((dimScreen.width - getWidth()) / 2, (dimScreen
      .height - getHeight()) / 2);
    setResizable(false);

    EscapeCloser.installEscapeClose(this);
  }

  /**
   * With the status filter ticked, at least one status must be selected, whatever the other boxes
   * say; otherwise ID or date must be ticked. E.g. status ticked with nothing selected disables
   * Export even with date ticked; all three unticked also disables it.
   */
  private void updateExportButton() {
    if (this.statusCheck.isSelected()) {
      if (this.statusList.getSelectedValues().length == 0)
        this.exportButton.setEnabled(false);
      else
        this.exportButton.setEnabled(true);
    }
    else
      this.exportButton.setEnabled((this.withIdCheck.isSelected()) || (this.dateCheck.isSelected()));
  }

  /**
   * Null unless a file was approved in the chooser; read it after the modal dialog returns.
   */
  public File getSelectedFile()
  {
    return this.selectedFile;
  }

  /**
   * Snapshots all controls, including those of unticked filters; the casts expect Date values in
   * the date fields and Integer values in the spinners.
   */
  public ExportInfo getExportInfo()
  {
    return new ExportInfo(this.dateCheck.isSelected(), this.withIdCheck.isSelected(), 
      this.statusCheck.isSelected(), this.deleteCheck.isSelected(), 
      (String)this.fieldCombo.getSelectedItem(), 
      (Date)this.startDateField.getValue(), 
      (Date)this.endDateField.getValue(), 
      ((Integer)this.startIdSpinner.getValue()).intValue(), 
      ((Integer)this.endIdSpinner.getValue()).intValue(), this.statusList
      .getSelectedValues());
  }

  /**
   * Carries the dialog's choices to the export code; the flags tell which of the stored ranges and
   * statuses apply.
   */
  static class ExportInfo
  {
    private boolean withDate;
    private boolean withId;
    private boolean withStatus;
    private boolean deleteAfterExport;
    private String field;
    private Date startDate;
    private Date endDate;
    private int startId;
    private int endId;
    /**
     * Set view of the selected statuses for lookups in containsId; duplicate entries collapse to
     * one.
     */
    private Set<Object> ids;
    private Object[] statuses;

    public ExportInfo(boolean withDate, boolean withId, boolean withStatus, boolean deleteAfterExport, String field, Date startDate, Date endDate, int startId, int endId, Object[] statuses)
    {
      this.withDate = withDate;
      this.withId = withId;
      this.withStatus = withStatus;
      this.deleteAfterExport = deleteAfterExport;
      this.field = field;

      // widen the date range to cover the whole start and end days
      GregorianCalendar cal = new GregorianCalendar();
      // Both dates must be non-null, since getTime on null throws NullPointerException.
      cal.setTimeInMillis(startDate.getTime());
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      this.startDate = cal.getTime();

      cal = new GregorianCalendar();
      cal.setTimeInMillis(endDate.getTime());
      // Uses the JVM default time zone. E.g. a start picked at 14:30 becomes 00:00:00.000 and an
      // end at 09:15 becomes 23:59:59.999, so equal start and end days still cover one full day.
      cal.set(Calendar.HOUR_OF_DAY, 23);
      cal.set(Calendar.MINUTE, 59);
      cal.set(Calendar.SECOND, 59);
      cal.set(Calendar.MILLISECOND, 999);
      this.endDate = cal.getTime();

      this.startId = startId;
      this.endId = endId;
      this.statuses = statuses;
      // The set holds the same objects as the array.
      this.ids = new HashSet<>(Arrays.asList(statuses));
    }

    public boolean isWithDate()
    {
      return this.withDate;
    }

    public boolean isWithId()
    {
      return this.withId;
    }

    public boolean isWithStatus()
    {
      return this.withStatus;
    }

    public boolean isDeleteAfterExport()
    {
      return this.deleteAfterExport;
    }

    public String getField()
    {
      return this.field;
    }

    public Date getStartDate()
    {
      return this.startDate;
    }

    public Date getEndDate()
    {
      return this.endDate;
    }

    public int getStartId()
    {
      return this.startId;
    }

    public int getEndId()
    {
      return this.endId;
    }

    /**
     * True only when the string equals one of the selected list entries, which are the display
     * texts from statusText.
     */
    public boolean containsId(String statusCode) {
      return this.ids.contains(statusCode);
    }

    public Object[] getStatuses()
    {
      return this.statuses;
    }
  }
  /**
   * Test harness: shows an empty frame and opens the dialog over it; the modal setVisible blocks
   * main until the dialog closes.
   */
  public static void main(String[] args) {
    JFrame f = new JFrame("Test");
    ExportDialog e = create(f);
    f.pack();
    f.setVisible(true);
    e.setVisible(true);
  }
}
