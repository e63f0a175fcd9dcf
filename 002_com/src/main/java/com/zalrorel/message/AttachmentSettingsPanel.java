/*
 * Builds a Swing panel for editing an AttachmentSettings. It has a three-entry mode combo
 * (disable, interactive, automatic) and two radio buttons choosing the document folder or a
 * separate attachments folder. Below these sit the matching options: a 1 to 999 character count,
 * and a folder path with a browse button. loadSettings maps the settings onto the widgets and
 * saveSettings maps them back, with the combo index encoding the allow and ask flags.
 * updateEnabledState enables the folder widgets only in automatic mode. The inDocFolder flag, set
 * from outside through setInDocFolder, decides which folder radio stays enabled.
 */
package com.zalrorel.message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.text.NumberFormatter;

public class AttachmentSettingsPanel extends JPanel
  {
  /**
   * Index 0 disables attachments, 1 asks interactively and 2 is automatic; loadSettings,
   * saveSettings and the enabling logic all depend on this order.
   */
  private final JComboBox<String> modeCombo;
  private final JRadioButton docFolderRadio;
  private final JRadioButton attachmentsFolderRadio;
  private final JRadioButton prefixRadio;
  private final JRadioButton firstNRadio;
  private final JFormattedTextField firstNChars;
  private final JLabel matchLabel;
  private final JLabel folderLabel;
  private final JTextField folderField;
  private final JButton browseButton;
  /**
   * Starts false; in automatic mode updateEnabledState enables only the folder radio that matches
   * this flag.
   */
  private boolean inDocFolder;

  public AttachmentSettingsPanel(ResourceBundle messages)
    {
    super(new BorderLayout());

    // ---- fill north part ----

    JPanel p = new JPanel(new GridBagLayout());
    add(p, BorderLayout.NORTH);

    // use [disable|interactive|automatic]
    JPanel use = new JPanel(new FlowLayout(FlowLayout.LEFT));
    use.add(new JLabel(messages.getString("label_Use")));
    String disable = messages.getString("label_Disable");
    String interactive = messages.getString("label_Interactive");
    String automatic = messages.getString("label_Automatic");
    // The order of these three strings fixes the indices 0, 1 and 2 tested elsewhere in the class.
    modeCombo = new JComboBox<>(new String[] { disable, interactive, automatic });
    use.add(modeCombo);

    GridBagConstraints gc = new GridBagConstraints();
    gc.anchor = GridBagConstraints.WEST;
    gc.gridx = 0;
    gc.gridy = 0;
    p.add(use, gc);

    // attachment folder: [same folder, attachments folder]
    docFolderRadio = new JRadioButton(messages.getString("label_Attachments_in_doc_folder"));
    attachmentsFolderRadio = new JRadioButton(messages.getString("label_Attachments_in_attachments_folder"));
    // This default and the one for prefixRadio are overwritten by setInDocFolder and loadSettings.
    attachmentsFolderRadio.setSelected(true);
    ButtonGroup tmp = new ButtonGroup();
    tmp.add(docFolderRadio);
    tmp.add(attachmentsFolderRadio);

    gc.gridy = 1;
    p.add(docFolderRadio, gc);
    gc.gridy = 2;
    p.add(attachmentsFolderRadio, gc);

    JPanel folderPanel = new JPanel(new GridBagLayout());
    gc.gridy = 3;
    gc.anchor = GridBagConstraints.NORTH;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.weightx = 1.0;
    // The 30-pixel left inset indents the matching and folder options under the attachments-folder
    // radio.
    gc.insets = new Insets(0, 30, 0, 0);
    p.add(folderPanel, gc);

    prefixRadio = new JRadioButton(messages.getString("label_Prefixed_by_doc_name_wo_ext"));
    prefixRadio.setSelected(true);
    gc.gridx = 0;
    gc.gridy = 0;
    gc.anchor = GridBagConstraints.WEST;
    gc.fill = GridBagConstraints.NONE;
    gc.weightx = 0.0;
    // A width of 3 lets the prefix radio and the first-N row span the label, field and button
    // columns of the folder row below.
    gc.gridwidth = 3;
    gc.insets = new Insets(0, 0, 0, 0);
    folderPanel.add(prefixRadio, gc);

    JPanel firstNPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

    firstNRadio = new JRadioButton(messages.getString("label_First"));
    firstNPanel.add(firstNRadio);
    tmp = new ButtonGroup();
    tmp.add(prefixRadio);
    tmp.add(firstNRadio);

    NumberFormatter nf = new NumberFormatter(NumberFormat.getIntegerInstance());
    nf.setMinimum(1);
    nf.setMaximum(999);
    // Edits that would not parse to an integer between 1 and 999 are rejected while typing, so
    // saveSettings can narrow the value to a short without overflow.
    nf.setAllowsInvalid(false);
    firstNChars = new JFormattedTextField(nf);
    firstNChars.setHorizontalAlignment(JTextField.RIGHT);
    firstNChars.setColumns(2);
    firstNPanel.add(firstNChars);

    matchLabel = new JLabel(messages.getString("label_characters_must_match"));
    firstNPanel.add(matchLabel);
    gc.gridy = 1;
    folderPanel.add(firstNPanel, gc);

    folderLabel = new JLabel(messages.getString("label_Attachments_folder"));
    gc.gridy = 2;
    // Reset to one column so the label, text field and browse button each take their own cell in
    // the third row.
    gc.gridwidth = 1;
    folderPanel.add(folderLabel, gc);

    folderField = new JTextField();
    gc.gridx = 1;
    gc.weightx = 1.0;
    gc.insets = new Insets(0, 3, 0, 0);
    gc.fill = GridBagConstraints.HORIZONTAL;
    folderPanel.add(folderField, gc);

    browseButton = new JButton(messages.getString("label_Browse"), Icons.browseIcon);
    browseButton.addActionListener(new ActionListener()
      {
      @Override
      public void actionPerformed(ActionEvent e)
        {
        browseFolder(folderField);
        }
      });
    gc.gridx = 2;
    gc.weightx = 0.0;
    gc.insets = new Insets(0, 3, 0, 0);
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.WEST;
    folderPanel.add(browseButton, gc);

    modeCombo.addItemListener(new ItemListener()
      {
      @Override
      public void itemStateChanged(ItemEvent e)
        {
        // The listener fires once for the deselected item and once for the selected item; handling
        // only SELECTED recomputes the enabling once per change.
        if(e.getStateChange() == ItemEvent.SELECTED)
          updateEnabledState();
        }
      });
    ActionListener l = new ActionListener()
      {
      @Override
      public void actionPerformed(ActionEvent e)
        {
        // Either folder radio enables the matching and folder widgets only when the mode is
        // automatic and the attachments-folder radio is selected.
        setPrefixFieldsEnabled(modeCombo.getSelectedIndex() == 2 && attachmentsFolderRadio.isSelected());
        }
      };
    docFolderRadio.addActionListener(l);
    attachmentsFolderRadio.addActionListener(l);

    // The combo starts at index 0, so this first call disables every folder and matching widget.
    updateEnabledState();
    }

  /**
   * Covers every widget except the combo: the two folder radios plus everything
   * setPrefixFieldsEnabled touches.
   */
  private void setAllEnabled(boolean enable)
    {
    docFolderRadio.setEnabled(enable);
    attachmentsFolderRadio.setEnabled(enable);
    prefixRadio.setEnabled(enable);
    firstNRadio.setEnabled(enable);
    firstNChars.setEnabled(enable);
    matchLabel.setEnabled(enable);
    folderLabel.setEnabled(enable);
    folderField.setEnabled(enable);
    browseButton.setEnabled(enable);
    }

  /**
   * Touches all dependent widgets except the two folder radios, which updateEnabledState handles
   * separately.
   */
  private void setPrefixFieldsEnabled(boolean enable)
    {
    prefixRadio.setEnabled(enable);
    firstNRadio.setEnabled(enable);
    firstNChars.setEnabled(enable);
    matchLabel.setEnabled(enable);
    folderLabel.setEnabled(enable);
    folderField.setEnabled(enable);
    browseButton.setEnabled(enable);
    }

  private void browseFolder(JTextField tf)
    {
    JFileChooser fc = new JFileChooser();
    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    chooseFolder(fc, tf);
    }

  /**
   * Tries to open the chooser at the folder currently typed, and ignores any exception from that
   * so the chooser keeps its default directory. Only an approved choice replaces the field text
   * with the absolute path; cancelling leaves the field unchanged.
   */
  private void chooseFolder(JFileChooser fc, JTextField tf)
    {
    try
      {
      fc.setCurrentDirectory(new File(tf.getText()));
      }
    catch (Exception ex)
      { /* ignore */
      }
    if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
      {
      tf.setText(fc.getSelectedFile().getAbsolutePath());
      }
    }

  /**
   * In automatic mode only the radio matching inDocFolder is enabled, so the user cannot switch
   * folder kind there. For example, inDocFolder=true enables docFolderRadio but disables
   * attachmentsFolderRadio and all the prefix fields. Any other mode disables everything.
   */
  private void updateEnabledState()
    {
    if(modeCombo.getSelectedIndex() == 2)
      {
      // automatic mode
      docFolderRadio.setEnabled(inDocFolder);
      attachmentsFolderRadio.setEnabled(!inDocFolder);
      setPrefixFieldsEnabled(!inDocFolder);
      }
    else
      {
      setAllEnabled(false);
      }
    }

  /**
   * Maps the flags to a mode: allow=false gives 0, allow with ask gives 1, and allow without ask
   * gives 2. A changed combo index fires the item listener, and setInDocFolder may recompute the
   * enabling again.
   */
  public void loadSettings(AttachmentSettings attachmentSettings, boolean selectAtDocFolder)
    {
    int i;
    if(!attachmentSettings.isAllowAttachments())
      i = 0;
    else if(attachmentSettings.isAskForAttachments())
      i = 1;
    else
      i = 2;
    modeCombo.setSelectedIndex(i);
    setInDocFolder(selectAtDocFolder);
    if(attachmentSettings.isMatchFirstNChars())
      {
      firstNRadio.setSelected(true);
      prefixRadio.setSelected(false);
      }
    else
      {
      firstNRadio.setSelected(false);
      prefixRadio.setSelected(true);
      }
    // The short is widened to int so the formatted field holds an Integer, which saveSettings
    // casts back.
    firstNChars.setValue((int) attachmentSettings.getNoCharsForAttMatching());
    folderField.setText(attachmentSettings.getAttachmentsFolderPath());
    }

  /**
   * Reverses loadSettings. Mode 0 gives allow=false and ask=false, mode 1 gives allow=true and
   * ask=true, and mode 2 gives allow=true and ask=false.
   */
  public void saveSettings(AttachmentSettings attachmentSettings)
    {
    int selectedMode = modeCombo.getSelectedIndex();
    attachmentSettings.setAllowAttachments(selectedMode != 0);
    attachmentSettings.setAskForAttachments(selectedMode == 1);
    attachmentSettings.setMatchFirstNChars(firstNRadio.isSelected());
    // Requires the field value to be an Integer, as loadSettings sets it; values in 1..999 fit in
    // a short.
    short v = ((Integer) firstNChars.getValue()).shortValue();
    attachmentSettings.setNoCharsForAttMatching(v);
    attachmentSettings.setAttachmentsFolderPath(folderField.getText());
    }

  /**
   * Does nothing when the flag is unchanged; otherwise it selects the matching radio and
   * recomputes which widgets are enabled.
   */
  public void setInDocFolder(boolean inDocFolder)
    {
    if(this.inDocFolder != inDocFolder)
      {
      this.inDocFolder = inDocFolder;
      docFolderRadio.setSelected(inDocFolder);
      attachmentsFolderRadio.setSelected(!inDocFolder);
      updateEnabledState();
      }
    }

  /**
   * Shows the panel in a frame with the document-folder option set, for a manual look at the
   * layout.
   */
  public static void main(String[] args)
    {
    JFrame f = new JFrame("Test");
    AttachmentSettingsPanel p = new AttachmentSettingsPanel(ResourceBundle.getBundle("com.zalrorel.message.MessageRes"));
    p.setInDocFolder(true);
    f.add(p);
    f.pack();
    f.setVisible(true);
    }
  }
