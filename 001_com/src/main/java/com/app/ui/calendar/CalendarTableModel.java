/*
 * Table model for a month grid of seven weekday columns, where each cell holds a day number or
 * null. The numbers are derived from the first weekday of the month held in a shared
 * GregorianCalendar. setDayFromCell writes a clicked day into that calendar, and a separate cell
 * selection is tracked and repainted when it changes.
 */
package com.app.ui.calendar;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

class CalendarTableModel extends AbstractTableModel {
	/**
	 * Number of days in a week.
	 */
	private static final int DAYS_PER_WEEK = 7;
	
	private final GregorianCalendar month;
	private Object selectedValue;
	private int selectedRow;
	private int selectedColumn;
	
	private final String[] weekdayNames;
	
	/**
	 * First day offset within a month: sunday = 0 ...
	 */
	private int firstDayOffset;
	
	public CalendarTableModel(GregorianCalendar month, Locale locale) {
		this.month = month;
		this.weekdayNames = DateFormatSymbols.getInstance(locale).getShortWeekdays();
		updateFirstDayOffset();
	}

	/**
	 * Update class data after model change.
	 */
	public final void updateFirstDayOffset() {
		// Works on a clone so that setting day 1 does not move the shared calendar's selected day;
		// Sunday gives offset 0 and Saturday 6.
		GregorianCalendar newDate = (GregorianCalendar) month.clone();
		newDate.set(Calendar.DAY_OF_MONTH, 1);
		firstDayOffset = newDate.get(Calendar.DAY_OF_WEEK) - 1;
		this.fireTableDataChanged();
	}
	
	public boolean setDayFromCell(int row, int column) {
		Integer selectedValue = (Integer)this.getValueAt(row, column);
		if (null == selectedValue) {
			return false;
		}
		month.set(Calendar.DAY_OF_MONTH, selectedValue.intValue());
		this.fireTableCellUpdated(row, column);
		return true;
	}
	
	/**
	 * Returns true if date is same as model date.
	 */
	public boolean isCurrentDay(Integer date) {
		if (null == date) {
			return false;
		}
		int modelDate = month.get(Calendar.DAY_OF_MONTH);
		return date.intValue() == modelDate;
	}
	
	public void selectCell(int row, int column) {
		Object value = getValueAt(row, column);
		selectedValue = value;
		int selRow = selectedRow;
		int selCol = selectedColumn;
		if (null == value) {
			// A click on an empty cell clears the selection, stored as -1 so that repaintCell
			// skips it.
			selectedRow = selectedColumn = -1;
		}
		else {
			selectedRow = row;
			selectedColumn = column;
		}
		repaintCell(selRow, selCol);
		repaintCell(selectedRow, selectedColumn);
	}
	
	private void repaintCell(int row, int column) {
		if (row == -1) {
			return;
		}
		this.fireTableCellUpdated(row, column);
	}
	
	public boolean isSelectedValue(Integer value) {
		return (null != value && value.equals(selectedValue));
	}
	
	@Override
	public Class<Integer> getColumnClass(int column) {
		return Integer.class;
	}
	
	@Override
	public String getColumnName(int column) {
		// The short weekday names are indexed from Calendar.SUNDAY, which is 1, so column 0 shows
		// Sunday and index 0 is never used.
		return weekdayNames[column + 1];
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
	
	public int getColumnCount() {
		return DAYS_PER_WEEK;
	}
	
	public Object getValueAt(int row, int column) {
		// Example: a month starting on a Wednesday has offset 3, so row 0, column 3 gives 0 + 4 -
		// 3 = 1. Column 0 gives -2, which falls outside the month and yields null.
		int date = (row * DAYS_PER_WEEK) + (column + 1) - firstDayOffset;
		return (date >= 1 && date <= month.getActualMaximum(Calendar.DAY_OF_MONTH)) ? date : null;
	}

	public int getRowCount() {
		return DAYS_PER_WEEK;
	}
}
