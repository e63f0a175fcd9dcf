/*
 * Builds a panel of filter inputs for sent documents: a date range that starts checked, an ID
 * range that starts unchecked, and a delete-after-export checkbox. Each checkbox enables or
 * disables its own pair of inputs. getCriteria copies the current widget values into a
 * SentFilterOptions, which widens the dates to whole days.
 */
package com.zalrorel.message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.Border;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SentFilterPanel extends JPanel {
	/**
	 * Resolved once with Message.locale. A missing key throws MissingResourceException inside
	 * initLayout, which the constructor catches.
	 */
	static ResourceBundle messages = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);

	BorderLayout layout = new BorderLayout();
	JPanel gridPanel = new JPanel();
	GridBagLayout gridLayout = new GridBagLayout();
	JLabel endLabel = new JLabel();
	JFormattedTextField startDateField = new JFormattedTextField();
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	DateFormatter dateFormatter = new DateFormatter(dateFormat);
	/**
	 * Filled in initLayout with the dd.MM.yyyy formatter and shared by both date fields.
	 */
	DefaultFormatterFactory formatterFactory = new DefaultFormatterFactory();
	JCheckBox sentBetweenBox = new JCheckBox();
	JLabel startLabel = new JLabel();
	JFormattedTextField endDateField = new JFormattedTextField();
	JCheckBox idBox = new JCheckBox();
	JLabel idStartLabel = new JLabel();
	JSpinner idStartSpinner = new JSpinner();
	JLabel idEndLabel = new JLabel();
	JSpinner idEndSpinner = new JSpinner();
	JCheckBox deleteBox = new JCheckBox();

	Border border;
	private static Logger logger = LoggerFactory.getLogger(SentFilterPanel.class);

	public SentFilterPanel() {
		// Any exception from initLayout is only logged. The panel is then returned partly built
		// and the constructor does not fail.
		try {
			initLayout();
		} catch (Exception ex) {
			logger.error("Initializing", ex);
		}
	}

	void initLayout() {
		// The starting enabled states must match the checkboxes. The ID box starts unchecked and
		// the date box is selected below, and their listeners only react to later clicks.
		idStartSpinner.setEnabled(false);
		idEndSpinner.setEnabled(false);
		endDateField.setEnabled(true);
		startDateField.setEnabled(true);

		border = BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(Color.white, new Color(142, 142, 142)), BorderFactory.createEmptyBorder(5, 5, 5, 5));

		this.setLayout(layout);
		gridPanel.setLayout(gridLayout);
		endLabel.setText(messages.getString("end"));
		// The formatter is set as the default, so it is used in every edit state of both fields.
		formatterFactory.setDefaultFormatter(dateFormatter);
		startDateField.setFormatterFactory(formatterFactory);
		startDateField.setValue(new Date());

		// Starts selected, so a date range applies unless the user unchecks it.
		sentBetweenBox.setSelected(true);
		sentBetweenBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean enabled = sentBetweenBox.isSelected();
				endDateField.setEnabled(enabled);
				startDateField.setEnabled(enabled);
			}
		});

		sentBetweenBox.setText(messages.getString("Sent_between"));
		startLabel.setText(messages.getString("start"));
		endDateField.setFormatterFactory(formatterFactory);
		endDateField.setValue(new Date());
		idBox.setText(messages.getString("With_ID_between"));

		// Only toggles the spinners. Their values are still read by getCriteria when disabled.
		idBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean enabled = idBox.isSelected();
				idStartSpinner.setEnabled(enabled);
				idEndSpinner.setEnabled(enabled);
			}
		});

		idStartLabel.setVerifyInputWhenFocusTarget(true);
		idStartLabel.setText(messages.getString("start"));
		idEndLabel.setText(messages.getString("end"));
		deleteBox.setText(messages.getString("Delete_documents_from_archive"));

		gridPanel.setBorder(border);
		this.add(gridPanel, BorderLayout.CENTER);
		// Components are added out of visual order. Their position comes from each constraint's
		// row: dates in rows 0 to 2, IDs in rows 3 to 5, and the delete box in row 6 with 15
		// pixels below it.
		gridPanel.add(endLabel,
				new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
		gridPanel.add(sentBetweenBox,
				new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		gridPanel.add(startLabel,
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
		gridPanel.add(startDateField,
				new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		gridPanel.add(endDateField,
				new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		gridPanel.add(idBox,
				new GridBagConstraints(0, 3, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		gridPanel.add(idStartLabel,
				new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
		// The 30 pixels of internal padding widen the spinner, which would otherwise be sized only
		// for its current number.
		gridPanel.add(idStartSpinner,
				new GridBagConstraints(1, 4, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 30, 0));
		gridPanel.add(idEndLabel,
				new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
		gridPanel.add(idEndSpinner, new GridBagConstraints(1, 5, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 30, 0));
		gridPanel.add(deleteBox,
				new GridBagConstraints(0, 6, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 15, 0), 0, 0));
	}

	/**
	 * The JSpinner no-argument constructor gives an Integer number model with no minimum, so the
	 * casts hold and negative IDs can be entered. The date values are passed on as they are, and
	 * SentFilterOptions throws NullPointerException if either is null.
	 */
	public SentFilterOptions getCriteria() {
		return new SentFilterOptions(sentBetweenBox.isSelected(), idBox.isSelected(), deleteBox.isSelected(), (Date) startDateField.getValue(), (Date) endDateField.getValue(),
				(Integer) idStartSpinner.getValue(), (Integer) idEndSpinner.getValue());
	}

	/**
	 * Carries the criteria read from the panel. Its fields are package-private and not final, so
	 * code in this package can change them after construction.
	 */
	static class SentFilterOptions {
		boolean sentBetween;
		boolean idBetween;
		boolean deleteAfterExport;
		Date startDate;
		Date endDate;
		int idStart;
		int idEnd;

		public SentFilterOptions(boolean sentBetween, boolean idBetween, boolean deleteAfterExport, Date startDate, Date endDate, int idStart, int idEnd) {
			this.sentBetween = sentBetween;
			this.idBetween = idBetween;
			this.deleteAfterExport = deleteAfterExport;
			// Same widening as in ExportDialog: the start goes to 00:00:00.000 and the end to
			// 23:59:59.999 in the default time zone. Example: equal start and end dates cover that
			// one whole day.
			GregorianCalendar startCal = new GregorianCalendar();
			startCal.setTimeInMillis(startDate.getTime());
			startCal.set(GregorianCalendar.HOUR_OF_DAY, 0);
			startCal.set(GregorianCalendar.MINUTE, 0);
			startCal.set(GregorianCalendar.SECOND, 0);
			startCal.set(GregorianCalendar.MILLISECOND, 0);
			this.startDate = startCal.getTime();

			GregorianCalendar endCal = new GregorianCalendar();
			endCal.setTimeInMillis(endDate.getTime());
			endCal.set(GregorianCalendar.HOUR_OF_DAY, 23);
			endCal.set(GregorianCalendar.MINUTE, 59);
			endCal.set(GregorianCalendar.SECOND, 59);
			endCal.set(GregorianCalendar.MILLISECOND, 999);
			this.endDate = endCal.getTime();

			this.idStart = idStart;
			this.idEnd = idEnd;
		}

		public boolean isSentBetween() {
			return sentBetween;
		}

		public boolean isIdBetween() {
			return idBetween;
		}

		public boolean isDeleteAfterExport() {
			return deleteAfterExport;
		}

		public Date getStartDate() {
			return startDate;
		}

		public Date getEndDate() {
			return endDate;
		}

		public int getIdStart() {
			return idStart;
		}

		public int getIdEnd() {
			return idEnd;
		}
	}
}
