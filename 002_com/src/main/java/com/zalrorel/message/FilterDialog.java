/*
 * Builds a modal dialog in which the user turns on any of three archive filters (an id range, a
 * date range on a chosen field, and a set of receiver tags) and turns the choices into an
 * ArchiveFilter. Callers get it through create, fill the tag list with setReceiverOptions, then
 * call showAndGetFilter. That call blocks in setVisible until OK, No filter or a cancel path
 * disposes the dialog. Each checkbox listener enables or disables the controls of its own panel.
 * The cancelled flag, set only by cancel, tells showAndGetFilter whether to return null or read
 * the controls.
 */
package com.zalrorel.message;

import com.app.ui.EscapeCloser;
import com.app.ui.ObservableListModel;
import com.app.ui.calendar.DatePickerField;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;

public class FilterDialog extends JDialog {
    /**
     * Loaded once when the class initialises, using the locale held in Message.locale at that
     * moment; every label and every date field name in the dialog comes from it.
     */
    static ResourceBundle messages =
        ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
    private JCheckBox idCheckBox;
    private JSpinner idFromSpinner;
    private JLabel idAndLabel;
    private JSpinner idToSpinner;
    private JCheckBox dateCheckBox;
    private JLabel fieldLabel;
    private JComboBox<String> fieldCombo;
    private DatePickerField dateFromPicker;
    private JLabel dateAndLabel;
    private DatePickerField dateToPicker;
    private JCheckBox receiverCheckBox;
    private JList<String> receiverList;
    /**
     * True only after cancel runs; showAndGetFilter clears it before each showing, so the same
     * dialog can be shown again.
     */
    private boolean cancelled;

    public FilterDialog(Frame frame) {
        super(frame);
        buildUi();
    }

    public FilterDialog(Dialog owner) {
        super(owner);
        buildUi();
    }

    /**
     * Picks the constructor by the owner's runtime type. Every owner that is not a Frame goes
     * through the Dialog cast, so a Window that is neither fails with ClassCastException, while
     * null reaches the Dialog constructor and gives a dialog with no owner.
     */
    public static FilterDialog create(Window owner) {
        if (owner instanceof Frame) {
            return new FilterDialog((Frame)owner);
        } else {
            return new FilterDialog((Dialog)owner);
        }
    }

    private void buildUi() {
        setTitle(messages.getString("title_Filter_dialog"));
        // Modality is what makes setVisible in showAndGetFilter wait until the dialog is disposed.
        setModal(true);
        setLayout(new BorderLayout(10, 10));

        // Two by two grid: the id, date and receiver panels fill three cells and an empty label
        // fills the fourth.
        JPanel mainPanel = new JPanel(new GridLayout(2, 2, 10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        add(mainPanel, BorderLayout.CENTER);

        // id panel
        JPanel idPanel = new JPanel(new BorderLayout());
        idPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        idCheckBox = new JCheckBox(messages.getString("label_Filter_with_id"));
        idCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setIdFilterEnabled(idCheckBox.isSelected());
            }
        });
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(idCheckBox);
        idPanel.add(panel, BorderLayout.NORTH);

        JPanel innerPanel = new JPanel(new BorderLayout());
        // Empty panels with blank labels go above and below the spinner row, padding it vertically
        // by one label height on each side.
        JPanel dummy = new JPanel();
        dummy.add(new JLabel(""));
        innerPanel.add(dummy, BorderLayout.NORTH);
        JPanel idSettingsPanel = new JPanel(new BorderLayout());
        idSettingsPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 10));

        // Both spinners start from a default SpinnerNumberModel, which holds Integer values with
        // step 1, and get a lower bound of 0 and no upper bound. The from spinner keeps the
        // default 0 and the to spinner starts at 9999, so enabling the filter without edits covers
        // ids 0 to 9999. The values stay Integer, which the casts in showAndGetFilter rely on.
        SpinnerNumberModel spinnerModel = new SpinnerNumberModel();
        spinnerModel.setMinimum(0);
        idFromSpinner = new JSpinner(spinnerModel);
        // Keeps the spinner's preferred height and fixes the width at 80 pixels; the same
        // Dimension is reused for the to spinner so both have the same size.
        Dimension size = idFromSpinner.getPreferredSize();
        size.width = 80;
        idFromSpinner.setMinimumSize(size);
        idFromSpinner.setPreferredSize(size);
        idFromSpinner.setMaximumSize(size);
        JPanel panel3 = new JPanel(new BorderLayout());
        panel3.add(idFromSpinner, BorderLayout.NORTH);
        idSettingsPanel.add(panel3, BorderLayout.WEST);

        idAndLabel = new JLabel(messages.getString("label_And"));
        panel = new JPanel();
        panel.add(idAndLabel);
        idSettingsPanel.add(panel, BorderLayout.CENTER);
        spinnerModel = new SpinnerNumberModel();
        spinnerModel.setMinimum(0);
        idToSpinner = new JSpinner(spinnerModel);
        idToSpinner.setValue(Integer.valueOf(9999));
        idToSpinner.setMinimumSize(size);
        idToSpinner.setPreferredSize(size);
        idToSpinner.setMaximumSize(size);
        JPanel panel5 = new JPanel(new BorderLayout());
        panel5.add(idToSpinner, BorderLayout.NORTH);

        idSettingsPanel.add(panel5, BorderLayout.EAST);
        panel = new JPanel(new BorderLayout());
        panel.add(idSettingsPanel, BorderLayout.NORTH);
        innerPanel.add(panel, BorderLayout.CENTER);
        dummy = new JPanel();
        dummy.add(new JLabel(""));
        innerPanel.add(dummy, BorderLayout.SOUTH);
        idPanel.add(innerPanel, BorderLayout.CENTER);

        mainPanel.add(idPanel);
        // Called after the controls exist so they start disabled, matching the unchecked box; the
        // date and receiver panels do the same below.
        setIdFilterEnabled(false);

        // date panel
        JPanel datePanel = new JPanel(new BorderLayout());
        datePanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        dateCheckBox = new JCheckBox(messages.getString("label_Filter_with_date"));
        dateCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setDateFilterEnabled(dateCheckBox.isSelected());
            }
        });
        panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(dateCheckBox);
        datePanel.add(panel, BorderLayout.NORTH);

        innerPanel = new JPanel(new GridLayout(2, 1, 5, 10));
        innerPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 10));

        // showAndGetFilter passes the chosen display string, not an index, to setSenderId, so that
        // value is the localized text from the bundle.
        String[] options = {messages.getString("Uploaded"),
                            messages.getString("Document_Date"),
                            messages.getString("Received_by_Gateway"),
                            messages.getString("Gateway_Finished"),
                            messages.getString("Downloaded"),
                            messages.getString("Updated")};
        fieldCombo = new JComboBox<>(options);
        panel3 = new JPanel(new BorderLayout(20, 0));
        fieldLabel = new JLabel(messages.getString("field"));
        panel3.add(fieldLabel, BorderLayout.WEST);
        panel = new JPanel(new BorderLayout());
        panel.add(fieldCombo, BorderLayout.NORTH);
        panel3.add(panel, BorderLayout.CENTER);
        innerPanel.add(panel3);

        panel3 = new JPanel(new BorderLayout());
        // Both pickers start at the current date and time; showAndGetFilter later widens the
        // chosen dates to whole days.
        dateFromPicker = new DatePickerField(new java.util.Date(), false, Message.locale);
        panel = new JPanel(new BorderLayout());
        panel.add(dateFromPicker, BorderLayout.NORTH);
        panel3.add(panel, BorderLayout.WEST);

        panel5 = new JPanel();
        dateAndLabel = new JLabel(messages.getString("label_And"));
        panel5.add(dateAndLabel);
        panel3.add(panel5, BorderLayout.CENTER);

        dateToPicker = new DatePickerField(new java.util.Date(), false, Message.locale);
        panel5 = new JPanel(new BorderLayout());
        panel5.add(dateToPicker, BorderLayout.NORTH);
        panel3.add(panel5, BorderLayout.EAST);

        innerPanel.add(panel3);

        panel = new JPanel(new BorderLayout(5, 0));
        panel.add(innerPanel, BorderLayout.NORTH);
        datePanel.add(panel, BorderLayout.CENTER);

        mainPanel.add(datePanel);
        setDateFilterEnabled(false);

        // receiver panel
        JPanel receiverPanel = new JPanel(new BorderLayout());
        receiverPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        receiverCheckBox = new JCheckBox(messages.getString("label_Filter_with_receiver"));
        receiverCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setReceiverFilterEnabled(receiverCheckBox.isSelected());
            }
        });
        panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(receiverCheckBox);
        receiverPanel.add(panel, BorderLayout.NORTH);

        // Starts empty; setReceiverOptions supplies the tags, and JList's default selection mode
        // lets several be selected.
        receiverList = new JList<>();
        JScrollPane scrollPane = new JScrollPane(receiverList);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 20, 5, 10));
        receiverPanel.add(scrollPane, BorderLayout.CENTER);
        mainPanel.add(receiverPanel);
        setReceiverFilterEnabled(false);

        mainPanel.add(new JLabel());

        // Fixed at 500 by 300 pixels and not resizable, instead of being sized to its contents.
        setSize(500, 300);
        setResizable(false);

        panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        JButton noFilterButton = new JButton(messages.getString("label_No_filter"));
        noFilterButton.setMargin(new Insets(0, 0, 0, 0));
        // Clears all three checkboxes and closes without setting cancelled, so showAndGetFilter
        // returns an ArchiveFilter on which none of the setters were called.
        noFilterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                idCheckBox.setSelected(false);
                dateCheckBox.setSelected(false);
                receiverCheckBox.setSelected(false);
                dispose();
            }
        });
        panel.add(noFilterButton);
        JPanel okCancelPanel = new JPanel();
        JButton okButton = new JButton(messages.getString("jButton1_Text"));
        okButton.setMargin(new Insets(0, 0, 0, 0));
        // OK only disposes; showAndGetFilter reads the controls after setVisible returns.
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        okCancelPanel.add(okButton);
        // One action object serves both the Cancel button and the Escape binding, so both go
        // through cancel.
        AbstractAction cancelAction = new AbstractAction(messages.getString("jButtonCancel_Text")) {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        };
        JButton cancelButton = new JButton(cancelAction);
        cancelButton.setMargin(new Insets(0, 0, 0, 0));

        okCancelPanel.add(cancelButton);

        // give all three buttons the width of the widest one
        Dimension dim = noFilterButton.getPreferredSize();
        if (okButton.getPreferredSize().width > dim.width) {
            dim = okButton.getPreferredSize();
        }
        if (cancelButton.getPreferredSize().width > dim.width) {
            dim = cancelButton.getPreferredSize();
        }
        noFilterButton.setPreferredSize(dim);
        okButton.setPreferredSize(dim);
        cancelButton.setPreferredSize(dim);
        panel.add(okCancelPanel);
        add(panel, BorderLayout.SOUTH);

        // Closing through the window frame counts as cancel, like the Cancel button and the action
        // bound through EscapeCloser.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        EscapeCloser.installEscapeAction(this, cancelAction);
    }

    /**
     * The flag is set before dispose so it already holds when setVisible returns in
     * showAndGetFilter.
     */
    private void cancel() {
        cancelled = true;
        dispose();
    }

    private void setIdFilterEnabled(boolean enabled) {
        idFromSpinner.setEnabled(enabled);
        idAndLabel.setEnabled(enabled);
        idToSpinner.setEnabled(enabled);
    }

    private void setDateFilterEnabled(boolean enabled) {
        fieldLabel.setEnabled(enabled);
        fieldCombo.setEnabled(enabled);
        dateFromPicker.setEnabled(enabled);
        dateAndLabel.setEnabled(enabled);
        dateToPicker.setEnabled(enabled);
    }

    private void setReceiverFilterEnabled(boolean enabled) {
        receiverList.setEnabled(enabled);
    }

    /**
     * Replaces the list's items with the tags sorted in natural String order and keeps the
     * selection of tags that still exist. The selection is read before setModel because JList
     * clears its selection when the model changes. For example, with "b" selected and new tags {c,
     * b, a}, the list becomes a, b, c and index 1 is selected again; a selected tag missing from
     * the new set drops out.
     */
    public void setReceiverOptions(Set<String> tags) {
        ArrayList<String> tagList = new ArrayList<>(tags);
        Collections.sort(tagList);
        Object[] selected = receiverList.getSelectedValuesList().toArray();
        receiverList.setModel(new ObservableListModel<>(tagList));
        for (Object tag : selected) {
            int index = tagList.indexOf(tag);
            if (index >= 0) {
                receiverList.addSelectionInterval(index, index);
            }
        }
    }

    /**
     * Shows the dialog, waits until it closes, then builds a filter from the checked panels. It
     * returns null when the dialog was closed through Cancel, Escape or the window frame.
     */
    public ArchiveFilter showAndGetFilter() {
        cancelled = false;
        setVisible(true);
        if (cancelled) {
            return null;
        }
        // A checked receiver box with nothing selected is unchecked here, so no receiver condition
        // is set and the box is also off the next time the dialog opens.
        if (receiverList.getSelectedValuesList().isEmpty()) {
            receiverCheckBox.setSelected(false);
            setReceiverFilterEnabled(false);
        }
        ArchiveFilter filter = new ArchiveFilter();
        // The two ids are ordered so the smaller goes to setLimit and the larger to setOffset;
        // entering 50 and 10 gives 10 and 50.
        if (idCheckBox.isSelected()) {
            filter.setArchived(true);
            int value1 = ((Integer)idFromSpinner.getValue()).intValue();
            int value2 = ((Integer)idToSpinner.getValue()).intValue();
            if (value1 > value2) {
                int tmp = value1;
                value1 = value2;
                value2 = tmp;
            }
            filter.setLimit(value1);
            filter.setOffset(value2);
        }

        if (dateCheckBox.isSelected()) {
            filter.setActive(true);
            filter.setSenderId(fieldCombo.getSelectedItem().toString());
            java.util.Date date1 = dateFromPicker.getDate();
            java.util.Date date2 = dateToPicker.getDate();
            // Dates entered in reverse order are swapped, so the from bound is never after the to
            // bound before the widening below.
            if (date1.compareTo(date2) > 0) {
                java.util.Date tmp = date1;
                date1 = date2;
                date2 = tmp;
            }
            // Widens the range to whole days in the default time zone, from 00:00:00.000 of the
            // first day to 23:59:59.999 of the last. Choosing the same day twice selects that one
            // day.
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(date1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            date1 = calendar.getTime();
            filter.setFromDate(date1);
            calendar = new GregorianCalendar();
            calendar.setTime(date2);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            date2 = calendar.getTime();
            filter.setToDate(date2);
        }

        // The selected tags are copied as strings into a new HashSet, so duplicates collapse and
        // the selection order is lost.
        if (receiverCheckBox.isSelected()) {
            filter.setConfirmed(true);
            java.util.Set<String> tags = new HashSet<>();
            for (Object tag : receiverList.getSelectedValuesList()) {
                tags.add(tag.toString());
            }
            filter.setTags(tags);
        }
        return filter;
    }
}
