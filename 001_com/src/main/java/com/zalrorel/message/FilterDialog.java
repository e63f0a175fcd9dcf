/*
 * Shows a modal dialog where the user picks up to three optional export filters and turns the
 * choices into an ExportCriteria. The three filters are an ID range, a date range on a chosen
 * timestamp field, and a set of receivers. buildUi lays out one etched panel per filter, headed by
 * a checkbox whose listener enables or disables that panel's controls; every panel starts
 * disabled. Callers fill the receiver list with setReceivers, then call showAndGetFilter, which
 * blocks in the modal setVisible until a button, Escape or the window close disposes the dialog.
 * The shared cancelled flag then decides whether it returns null or reads the controls.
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
import java.util.Date;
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

public class FilterDialog extends JDialog
{

    /**
     * Shared by every instance and loaded once by the static initializer at the end of the class;
     * all labels and combo entries in buildUi come from it.
     */
    static ResourceBundle messages;
    private JCheckBox filterByIdBox;
    private JSpinner idFromSpinner;
    private JLabel idAndLabel;
    private JSpinner idToSpinner;
    private JCheckBox filterByDateBox;
    private JLabel fieldLabel;
    private JComboBox fieldCombo;
    private DatePickerField fromDatePicker;
    private JLabel dateAndLabel;
    private DatePickerField toDatePicker;
    private JCheckBox filterByReceiverBox;
    private JList receiverList;
    /**
     * Set only by cancel and cleared at the start of each showAndGetFilter, so it tells a cancel,
     * window close or Escape apart from OK and No filter.
     */
    private boolean cancelled;

    public FilterDialog(Frame owner)
    {
        super(owner);
        buildUi();
    }

    public FilterDialog(Dialog owner)
    {
        super(owner);
        buildUi();
    }

    /**
     * The window must be a Frame or a Dialog; any other Window subclass fails the cast.
     */
    public static FilterDialog forWindow(Window window)
    {
        if (window instanceof Frame) {
            return new FilterDialog((Frame)window);
        }
        return new FilterDialog((Dialog)window);
    }

    private void buildUi()
    {

        setTitle(messages.getString("title_Filter_dialog"));

        // Modal so that setVisible in showAndGetFilter does not return until one of the buttons or
        // a window close calls dispose.
        setModal(true);

        setLayout(new BorderLayout(10, 10));

        // The 2x2 cells fill in add order: ID panel, date panel, receiver panel, then a blank
        // label.
        JPanel checkBoxPanel = new JPanel(new GridLayout(2, 2, 10, 10));

        checkBoxPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 
            0, 
            10));
        add(checkBoxPanel, "Center");

        JPanel tmpPanel = new JPanel(new BorderLayout());
        tmpPanel.setBorder(BorderFactory.createEtchedBorder(1));

        this.filterByIdBox = new JCheckBox(messages.getString("label_Filter_with_id"));
        this.filterByIdBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event) {
                FilterDialog.this.setIdFilterEnabled(FilterDialog.this.filterByIdBox.isSelected());
            }
        });
        // FlowLayout(0) is FlowLayout.LEFT, so each checkbox sits at the left edge of its panel.
        JPanel tmpPanel3 = new JPanel(new FlowLayout(0));
        tmpPanel3.add(this.filterByIdBox);
        tmpPanel.add(tmpPanel3, "North");
        JPanel tmpPanel3a = new JPanel(new BorderLayout());

        JPanel tmpPanel4 = new JPanel();

        // Blank label panels above and below the spinner row only add vertical spacing.
        tmpPanel4.add(new JLabel(""));
        tmpPanel3a.add(tmpPanel4, "North");

        JPanel tmpPanel5 = new JPanel(new BorderLayout());

        tmpPanel5.setBorder(BorderFactory.createEmptyBorder(0, 20, 
            0, 
            10));

        // A default SpinnerNumberModel starts at 0 with step 1 and no bounds; only a minimum of 0
        // is added, so IDs cannot go negative but have no upper limit.
        SpinnerNumberModel sm1 = new SpinnerNumberModel();
        sm1.setMinimum(new Integer(0));
        this.idFromSpinner = new JSpinner(sm1);

        // Keeps the spinner's own preferred height but fixes its width at 80; the same Dimension
        // object is reused for the second spinner so both match.
        Dimension spinnerDim = this.idFromSpinner.getPreferredSize();
        spinnerDim.width = 80;
        this.idFromSpinner.setMinimumSize(spinnerDim);
        this.idFromSpinner.setPreferredSize(spinnerDim);
        this.idFromSpinner.setMaximumSize(spinnerDim);

        JPanel northFrom = new JPanel(new BorderLayout());
        northFrom.add(this.idFromSpinner, "North");
        tmpPanel5.add(northFrom, "West");

        this.idAndLabel = new JLabel(messages.getString("label_And"));
        JPanel tmpPanelAnd = new JPanel();
        tmpPanelAnd.add(this.idAndLabel);
        tmpPanel5.add(tmpPanelAnd, "Center");

        SpinnerNumberModel sm2 = new SpinnerNumberModel();
        sm2.setMinimum(new Integer(0));
        this.idToSpinner = new JSpinner(sm2);
        // Together with the from-spinner's start value of 0, the default range is 0 to 9999.
        this.idToSpinner.setValue(new Integer(9999));
        this.idToSpinner.setMinimumSize(spinnerDim);
        this.idToSpinner.setPreferredSize(spinnerDim);
        this.idToSpinner.setMaximumSize(spinnerDim);

        JPanel northTo = new JPanel(new BorderLayout());
        northTo.add(this.idToSpinner, "North");
        tmpPanel5.add(northTo, "East");

        JPanel tmpPanel5a = new JPanel(new BorderLayout());
        tmpPanel5a.add(tmpPanel5, "North");

        tmpPanel3a.add(tmpPanel5a, "Center");

        JPanel tmpPanel4a = new JPanel();
        tmpPanel4a.add(new JLabel(""));

        tmpPanel3a.add(tmpPanel4a, "South");
        tmpPanel.add(tmpPanel3a, "Center");

        checkBoxPanel.add(tmpPanel);

        // The checkbox starts unchecked, so its controls start disabled to match; the listener
        // keeps them in step afterwards.
        setIdFilterEnabled(false);

        tmpPanel = new JPanel(new BorderLayout());
        tmpPanel.setBorder(BorderFactory.createEtchedBorder(1));
        this.filterByDateBox = new JCheckBox(messages.getString("label_Filter_with_date"));
        this.filterByDateBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event) {
                FilterDialog.this.setDateFilterEnabled(FilterDialog.this.filterByDateBox.isSelected());
            }
        });
        tmpPanel3 = new JPanel(new FlowLayout(0));
        tmpPanel3.add(this.filterByDateBox);
        tmpPanel.add(tmpPanel3, "North");

        // Two rows: the field combo on top, the from/to date pickers below.
        tmpPanel3 = new JPanel(new GridLayout(2, 1, 5, 10));

        tmpPanel3.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 
          10));

        // The combo holds the bundle texts, and showAndGetFilter passes the selected entry's
        // toString to setField, so the criteria receive the displayed text rather than the
        // resource key.
        String[] fields = new String[] { messages.getString("Uploaded"), 
          messages.getString("Document_Date"), 
          messages.getString("Received_by_Gateway"), 
          messages.getString("Gateway_Finished"), 
          messages.getString("Downloaded"), 
          messages.getString("Updated") };

        this.fieldCombo = new JComboBox(fields);

        JPanel tmpPanel2a = new JPanel(new BorderLayout(20, 0));
        this.fieldLabel = new JLabel(messages.getString("field"));
        tmpPanel2a.add(this.fieldLabel, "West");
        JPanel tmpPanel1 = new JPanel(new BorderLayout());
        tmpPanel1.add(this.fieldCombo, "North");
        tmpPanel2a.add(tmpPanel1, "Center");

        tmpPanel3.add(tmpPanel2a);

        tmpPanel1 = new JPanel(new BorderLayout());
        // Both pickers start on the current date and time; showAndGetFilter widens whatever is
        // picked to whole days.
        this.fromDatePicker = new DatePickerField(new Date(), false, Message.locale);

        JPanel tmpPanel1a = new JPanel(new BorderLayout());
        tmpPanel1a.add(this.fromDatePicker, "North");
        tmpPanel1.add(tmpPanel1a, "West");

        tmpPanel1a = new JPanel();
        this.dateAndLabel = new JLabel(messages.getString("label_And"));
        tmpPanel1a.add(this.dateAndLabel);
        tmpPanel1.add(tmpPanel1a, "Center");

        this.toDatePicker = new DatePickerField(new Date(), false, Message.locale);
        tmpPanel1a = new JPanel(new BorderLayout());
        tmpPanel1a.add(this.toDatePicker, "North");
        tmpPanel1.add(tmpPanel1a, "East");

        tmpPanel3.add(tmpPanel1);

        tmpPanel3a = new JPanel(new BorderLayout(5, 0));
        tmpPanel3a.add(tmpPanel3, "North");

        tmpPanel.add(tmpPanel3a, "Center");

        checkBoxPanel.add(tmpPanel);

        setDateFilterEnabled(false);

        tmpPanel = new JPanel(new BorderLayout());
        tmpPanel.setBorder(BorderFactory.createEtchedBorder(1));

        this.filterByReceiverBox = new JCheckBox(messages.getString("label_Filter_with_receiver"));
        this.filterByReceiverBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event) {
                FilterDialog.this.setReceiverFilterEnabled(FilterDialog.this.filterByReceiverBox.isSelected());
            }
        });
        JPanel tmpPanel3b = new JPanel(new FlowLayout(0));
        tmpPanel3b.add(this.filterByReceiverBox);
        tmpPanel.add(tmpPanel3b, "North");

        // Starts with no model data; setReceivers supplies the entries.
        this.receiverList = new JList();
        JScrollPane scrollPane = new JScrollPane(this.receiverList);

        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 20, 5, 
            10));

        tmpPanel.add(scrollPane, "Center");

        checkBoxPanel.add(tmpPanel);
        setReceiverFilterEnabled(false);

        // Fills the fourth grid cell so the three filter panels keep their positions.
        checkBoxPanel.add(new JLabel());

        // The size is fixed rather than packed, and the dialog cannot be resized.
        setSize(500, 300);
        setResizable(false);

        // FlowLayout(2, ...) is FlowLayout.RIGHT, so the buttons line up on the right.
        JPanel buttonsPanel = new JPanel(new FlowLayout(2, 10, 0));
        JButton noFilterButton = new JButton(messages.getString("label_No_filter"));
        noFilterButton.setMargin(new Insets(0, 0, 0, 0));
        // Unchecks all three filters and closes without setting cancelled, so showAndGetFilter
        // returns criteria on which none of the setWith methods has been called.
        noFilterButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event) {
                FilterDialog.this.filterByIdBox.setSelected(false);
                FilterDialog.this.filterByDateBox.setSelected(false);
                FilterDialog.this.filterByReceiverBox.setSelected(false);
                FilterDialog.this.dispose();
            }
        });
        buttonsPanel.add(noFilterButton);

        tmpPanel3b = new JPanel();
        JButton okButton = new JButton(messages.getString("jButton1_Text"));
        okButton.setMargin(new Insets(0, 0, 0, 0));
        // OK only closes; the control values are read by showAndGetFilter after setVisible
        // returns.
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event) {
                FilterDialog.this.dispose();
            }
        });
        tmpPanel3b.add(okButton);

        // One action serves the Cancel button and is also passed to
        // EscapeCloser.installEscapeAction, so both paths go through cancel.
        AbstractAction cancelAction = new AbstractAction(messages.getString("jButtonCancel_Text")) {
            public void actionPerformed(ActionEvent e) { FilterDialog.this.cancel();
            }
        };
        JButton cancelButton = new JButton(cancelAction);
        cancelButton.setMargin(new Insets(0, 0, 0, 0));
        tmpPanel3b.add(cancelButton);

        // Give all buttons the width of the widest one
        Dimension bd1 = noFilterButton.getPreferredSize();
        Dimension bd2 = okButton.getPreferredSize();
        if (bd2.width > bd1.width) {
            bd1 = bd2;
        }
        bd2 = cancelButton.getPreferredSize();
        if (bd2.width > bd1.width) {
            bd1 = bd2;
        }
        // The whole Dimension of the widest button is copied, so all three also share its height.
        noFilterButton.setPreferredSize(bd1);
        okButton.setPreferredSize(bd1);
        cancelButton.setPreferredSize(bd1);

        buttonsPanel.add(tmpPanel3b);
        add(buttonsPanel, "South");

        // Closing the window from its title bar counts as a cancel.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e) {
                FilterDialog.this.cancel();
            }
        });
        EscapeCloser.installEscapeAction(this, cancelAction);
    }

    /**
     * Setting the flag before dispose matters: dispose lets the blocked setVisible in
     * showAndGetFilter return, and the flag must already be set by then.
     */
    private void cancel() {
        this.cancelled = true;
        dispose();
    }

    private void setIdFilterEnabled(boolean enabled) {
        this.idFromSpinner.setEnabled(enabled);
        this.idAndLabel.setEnabled(enabled);
        this.idToSpinner.setEnabled(enabled);
    }

    private void setDateFilterEnabled(boolean enabled) {
        this.fieldLabel.setEnabled(enabled);
        this.fieldCombo.setEnabled(enabled);
        this.fromDatePicker.setEnabled(enabled);
        this.dateAndLabel.setEnabled(enabled);
        this.toDatePicker.setEnabled(enabled);
    }

    private void setReceiverFilterEnabled(boolean enabled) {
        this.receiverList.setEnabled(enabled);
    }

    /**
     * Replaces the list with a sorted copy of the given set and keeps any previous selection that
     * is still present. The selected values are read before setModel, because the new model starts
     * with no selection, and each one is reselected at its new index by equals. Example: with "B"
     * selected and new receivers {"C","A","B"}, the sorted list is [A, B, C] and index 1 is
     * reselected; a selected value missing from the new set is dropped.
     */
    public void setReceivers(Set<String> receivers)
    {
        Object[] receiverArray = this.receiverList.getSelectedValues();
        ArrayList receiverList = new ArrayList(receivers);
        Collections.sort(receiverList);
        this.receiverList.setModel(new ObservableListModel(receiverList));
        if (receiverArray != null)
            for (Object aReceiverArray : receiverArray) {
                int index = receiverList.indexOf(aReceiverArray);
                if (index >= 0)
                    this.receiverList.addSelectionInterval(index, index);
            }
    }

    public ExportCriteria showAndGetFilter()
    {
        // Cleared before showing so that a cancel from an earlier showing does not make this one
        // return null.
        this.cancelled = false;
        setVisible(true);
        if (this.cancelled) {
            return null;
        }

        // An enabled receiver filter with nothing selected is switched off, and the checkbox stays
        // unchecked for the next showing too.
        if (this.receiverList.getSelectedValues().length == 0) {
            this.filterByReceiverBox.setSelected(false);
            setReceiverFilterEnabled(false);
        }
        ExportCriteria filter = new ExportCriteria();
        int startId;
        int endId;
        if (this.filterByIdBox.isSelected()) {
            filter.setWithId(true);
            startId = ((Integer)this.idFromSpinner.getValue()).intValue();
            endId = ((Integer)this.idToSpinner.getValue()).intValue();
            // Swapped so the range is always ascending, e.g. from 50 and to 10 give start 10, end
            // 50.
            if (startId > endId) {
                int tmp = startId;
                startId = endId;
                endId = tmp;
            }
            filter.setStartId(startId);
            filter.setEndId(endId);
        }

        if (this.filterByDateBox.isSelected()) {
            filter.setWithDate(true);
            // The combo is built from a non-empty array, so it has a selected item and
            // getSelectedItem does not return null here.
            filter.setField(this.fieldCombo.getSelectedItem().toString());
            Date startDate = this.fromDatePicker.getDate();
            Date endDate = this.toDatePicker.getDate();
            // Swapped like the IDs so the start is never after the end.
            if (startDate.compareTo(endDate) > 0) {
                Date tmp = startDate;
                startDate = endDate;
                endDate = tmp;
            }

            // Widen the range to cover the whole first and last day
            GregorianCalendar cal = new GregorianCalendar();
            // Uses the default time zone. Example: picks of day 3 at 14:20 and day 5 at 09:00
            // become day 3 at 00:00:00.000 through day 5 at 23:59:59.999, so every moment of both
            // end days falls inside the range.
            cal.setTime(startDate);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            startDate = cal.getTime();

            cal = new GregorianCalendar();
            cal.setTime(endDate);
            // The end becomes 23:59:59.999 of the last day.
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            endDate = cal.getTime();

            filter.setStartDate(startDate);
            filter.setEndDate(endDate);
        }

        if (this.filterByReceiverBox.isSelected()) {
            // The receiver filter is recorded through setWithStatus, and the selected receivers'
            // strings go to setIds; the HashSet drops any duplicates.
            filter.setWithStatus(true);
            Set ids = new HashSet();
            Object[] receivers = this.receiverList.getSelectedValues();
            for (Object receiver : receivers) {
                ids.add(receiver.toString());
            }
            filter.setIds(ids);
        }

        return filter;
    }

    /**
     * Message.locale is read once, when the class loads, so later changes to it do not change the
     * labels of dialogs built afterwards.
     */
    static
    {
        messages = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", 
            Message.locale);
    }
}
