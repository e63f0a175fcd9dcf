package com.app.ui.calendar;

import java.util.Date;
import java.util.EventObject;

/**
 * Tells a listener the date chosen in a calendar popup or date picker field.
 */
public class DateChangeEvent extends EventObject {
	private final Date date;

	public DateChangeEvent(Object source, Date date) {
		super(source);
		this.date = date;
	}

	public Date getDate() {
		return this.date;
	}
}
