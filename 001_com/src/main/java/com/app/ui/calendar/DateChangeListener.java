package com.app.ui.calendar;

import java.util.EventListener;

public interface DateChangeListener extends EventListener {

	void dateChanged(DateChangeEvent e);
}
