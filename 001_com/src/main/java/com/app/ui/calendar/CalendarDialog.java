package com.app.ui.calendar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Popup month calendar: a day grid over a CalendarTableModel, month arrows and a year label that
 * turns into a year spinner when clicked. Clicking a day fires a DateChangeEvent and hides the
 * popup.
 */
class CalendarDialog extends JDialog {
	protected final GregorianCalendar calendar;
	protected final CalendarTableModel model;
	private final JLabel monthLabel = new JLabel("", SwingConstants.CENTER);
	private final JLabel yearLabel = new JLabel();
	/**
	 * Shown instead of the year label while the year is edited; the glass pane forwards the mouse
	 * to it then.
	 */
	final JSpinner yearSpinner;
	private final JPanel yearPanel = new JPanel(new BorderLayout());
	private final String[] monthNames;
	private final EventListenerList dateListeners = new EventListenerList();

	CalendarDialog(Window owner, Date date, Locale locale) {
		super(owner);
		setUndecorated(true);
		this.calendar = new GregorianCalendar(locale);
		if (null != date) {
			this.calendar.setTime(date);
		}
		this.monthNames = DateFormatSymbols.getInstance(locale).getMonths();
		this.model = new CalendarTableModel(this.calendar, locale);

		this.yearSpinner = new JSpinner(new SpinnerNumberModel(this.calendar.get(Calendar.YEAR), 1, 9999, 1));
		this.yearSpinner.setEditor(new JSpinner.NumberEditor(this.yearSpinner, "#"));
		this.yearSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				calendar.set(Calendar.YEAR, ((Number) yearSpinner.getValue()).intValue());
				showMonth();
			}
		});
		this.yearLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				showYearSpinner();
			}
		});
		this.yearPanel.add(this.yearLabel, BorderLayout.CENTER);

		JPanel header = new JPanel(new BorderLayout(4, 0));
		header.add(createMonthButton("<", -1), BorderLayout.WEST);
		JPanel title = new JPanel(new BorderLayout(4, 0));
		title.add(this.monthLabel, BorderLayout.CENTER);
		title.add(this.yearPanel, BorderLayout.EAST);
		header.add(title, BorderLayout.CENTER);
		header.add(createMonthButton(">", 1), BorderLayout.EAST);

		final JTable table = new JTable(this.model);
		table.setCellSelectionEnabled(false);
		table.setShowGrid(false);
		table.getTableHeader().setReorderingAllowed(false);
		table.getTableHeader().setResizingAllowed(false);
		for (int i = 0; i < table.getColumnCount(); i++) {
			table.getColumnModel().getColumn(i).setPreferredWidth(32);
		}
		table.setDefaultRenderer(Integer.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focused, int row, int column) {
				super.getTableCellRendererComponent(t, value, false, false, row, column);
				setHorizontalAlignment(SwingConstants.CENTER);
				Integer day = (Integer) value;
				setFont(model.isCurrentDay(day) ? getFont().deriveFont(Font.BOLD) : getFont());
				setBackground(model.isSelectedValue(day) ? t.getSelectionBackground() : t.getBackground());
				setForeground(model.isSelectedValue(day) ? t.getSelectionForeground() : t.getForeground());
				return this;
			}
		});
		MouseAdapter tableMouse = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				model.selectCell(table.rowAtPoint(e.getPoint()), table.columnAtPoint(e.getPoint()));
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (model.setDayFromCell(table.rowAtPoint(e.getPoint()), table.columnAtPoint(e.getPoint()))) {
					fireDateChanged();
					setVisible(false);
				}
			}
		};
		table.addMouseListener(tableMouse);
		table.addMouseMotionListener(tableMouse);

		JPanel grid = new JPanel(new BorderLayout());
		grid.add(table.getTableHeader(), BorderLayout.NORTH);
		grid.add(table, BorderLayout.CENTER);
		getContentPane().add(header, BorderLayout.NORTH);
		getContentPane().add(grid, BorderLayout.CENTER);

		GlassPaneMouseForwarder forwarder = createMouseForwarder();
		getGlassPane().addMouseListener(forwarder);
		getGlassPane().addMouseMotionListener(forwarder);

		showMonth();
		pack();
	}

	protected GlassPaneMouseForwarder createMouseForwarder() {
		return new GlassPaneMouseForwarder(this);
	}

	private JButton createMonthButton(String text, final int step) {
		JButton button = new JButton(text);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				calendar.add(Calendar.MONTH, step);
				showMonth();
			}
		});
		return button;
	}

	/**
	 * Shows the month and year of the calendar after it changed.
	 */
	private void showMonth() {
		this.model.updateFirstDayOffset();
		int year = this.calendar.get(Calendar.YEAR);
		this.monthLabel.setText(this.monthNames[this.calendar.get(Calendar.MONTH)]);
		this.yearLabel.setText(String.valueOf(year));
		if (((Number) this.yearSpinner.getValue()).intValue() != year) {
			this.yearSpinner.setValue(year);
		}
	}

	private void showYearSpinner() {
		swap(this.yearPanel, this.yearLabel, this.yearSpinner);
		getGlassPane().setVisible(true);
	}

	/**
	 * Puts shown in the centre of panel, in the place of hidden.
	 */
	static void swap(JPanel panel, Component hidden, Component shown) {
		panel.remove(hidden);
		panel.add(shown, BorderLayout.CENTER);
		panel.revalidate();
		panel.repaint();
	}

	/**
	 * Ends year editing: the label takes the place of the spinner again.
	 */
	void showYearLabel() {
		swap(this.yearPanel, this.yearSpinner, this.yearLabel);
	}

	void setDate(Date date) {
		if (null != date) {
			this.calendar.setTime(date);
			showMonth();
		}
	}

	void addDateListener(DateChangeListener listener) {
		this.dateListeners.add(DateChangeListener.class, listener);
	}

	protected void fireDateChanged() {
		DateChangeEvent event = new DateChangeEvent(this, this.calendar.getTime());
		for (DateChangeListener listener : this.dateListeners.getListeners(DateChangeListener.class)) {
			listener.dateChanged(event);
		}
	}
}
