package com.app.ui.calendar;

import java.awt.Component;
import java.awt.Window;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the popup of a date picker field: a month calendar, with a time row when the field
 * shows the time too.
 */
final class CalendarFactory {

	private CalendarFactory() {
	}

	static CalendarDialog create(Component root, Date date, boolean showTime, Locale locale) {
		if (showTime) {
			return new TimeCalendarDialog((Window) root, date, locale);
		}
		return new CalendarDialog((Window) root, date, locale);
	}
}
