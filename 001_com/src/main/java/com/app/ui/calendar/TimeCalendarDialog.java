package com.app.ui.calendar;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Month calendar with a time row below the days. Clicking the time shows a time spinner; the
 * time set there goes out with the next day clicked.
 */
class TimeCalendarDialog extends CalendarDialog {
	private static final String TIME_PATTERN = "HH:mm:ss";

	final JSpinner spinner;
	private final JLabel timeLabel = new JLabel("", SwingConstants.CENTER);
	private final JPanel timePanel = new JPanel(new BorderLayout());
	private final SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_PATTERN);

	TimeCalendarDialog(Window owner, Date date, Locale locale) {
		super(owner, date, locale);
		this.spinner = new JSpinner(new SpinnerDateModel());
		this.spinner.setEditor(new JSpinner.DateEditor(this.spinner, TIME_PATTERN));
		this.spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				GregorianCalendar time = new GregorianCalendar();
				time.setTime((Date) spinner.getValue());
				calendar.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
				calendar.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
				calendar.set(Calendar.SECOND, time.get(Calendar.SECOND));
			}
		});
		this.timeLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				showSpinner();
			}
		});
		this.timePanel.add(this.timeLabel, BorderLayout.CENTER);
		getContentPane().add(this.timePanel, BorderLayout.SOUTH);
		refreshLabels();
		pack();
	}

	@Override
	protected GlassPaneMouseForwarder createMouseForwarder() {
		return new DismissMouseListener(this, this);
	}

	private void showSpinner() {
		this.spinner.setValue(this.calendar.getTime());
		swap(this.timePanel, this.timeLabel, this.spinner);
		getGlassPane().setVisible(true);
	}

	/**
	 * Ends time editing: the time label, showing the time set, takes the place of the spinner.
	 */
	void refreshLabels() {
		this.timeLabel.setText(this.timeFormat.format(this.calendar.getTime()));
		swap(this.timePanel, this.spinner, this.timeLabel);
	}

	@Override
	void setDate(Date date) {
		super.setDate(date);
		if (this.spinner.getParent() == null) {
			this.timeLabel.setText(this.timeFormat.format(this.calendar.getTime()));
		}
	}
}
