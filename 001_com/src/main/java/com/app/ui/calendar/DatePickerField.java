/*
 * A panel that pairs a text field with a "..." button opening a calendar popup. The chosen Date is
 * kept in one field and mirrored into the text field and the popup. Changes from setDate, the
 * popup's date listener, or an edit committed in the formatted field all go through updateDate.
 * Only the popup and formatted-field paths notify DateChangeListeners, and only when the date
 * really changes. When formatted mode is off, the text field is read-only and just shows the
 * formatted date.
 */
package com.app.ui.calendar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.DateFormatter;

/**
 * A date picker field can show a date & time value in a field with a button.
 * Clicking on the button will show a popup calendar.
 * 
 */
public class DatePickerField extends JPanel {
	static private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
	static private final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
	private Date date;

	private CalendarDialog popup;
	private final JTextField textField;
    private final JButton button;
	private final boolean showTime;
	private final DateFormat format;
	private final Locale locale;
	private boolean useFormattedField;

    public DatePickerField(Date date, boolean showTime, Locale locale) {
    	this(date, showTime, locale, false);
    }
    
    /**
     * A null format picks the date-only or the date-and-time pattern; the other constructors
     * always pass a format, so only direct callers of this one reach that branch.
     */
    public DatePickerField(Date date, boolean showTime, Locale locale, boolean useFormattedField, DateFormat format) {
    	this.showTime = showTime;
    	this.locale = locale;
    	if (null == format) {
    		if (showTime) {
    			this.format = DATE_TIME_FORMAT;
    		}
    		else {
    			this.format = DATE_FORMAT;
    		}
    	}
    	else {
    		this.format = format;
    	}
    	
        setLayout(new BorderLayout(0, 0));
        
        if (useFormattedField) {
        	this.useFormattedField = true;
            JFormattedTextField jftf = new JFormattedTextField(new DateFormatter(this.format));
            // Commits parseable text on focus loss and reverts otherwise; each new value arrives
            // through the "value" property listener below.
            jftf.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
            jftf.addPropertyChangeListener("value", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					if (updateDate((Date) event.getNewValue())) {
						fireDateChanged();
					}
				}
			});
            textField = jftf;
        }
        else {
            this.textField = new JTextField();
            this.textField.setHorizontalAlignment(JTextField.RIGHT);
            this.textField.setEditable(false);
        }
        
        this.button = new JButton("...");
        this.button.setMargin(new Insets(0, 0, 0, 0));
        this.button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
	        	showPopup();
	        }
		});
        
        this.add(this.textField, BorderLayout.CENTER);
        this.add(this.button, BorderLayout.EAST);
        
        this.setDate(date);
    }
    
    public DatePickerField(Date date, boolean showTime, Locale locale, boolean useFormattedField) {
    	this(date, showTime, locale, useFormattedField, (showTime ? DATE_TIME_FORMAT : DATE_FORMAT));
    }

	private void showPopup() {
    	if (this.popup == null) {
    		// The popup is created on the first click and reused after that. The listener on the
    		// owning window disposes the popup once that window regains focus, for example when
    		// the user clicks back into it.
    		Component root = SwingUtilities.getRoot(this);
			((Window) root).addWindowFocusListener(new WindowFocusListener() {
				public void windowLostFocus(WindowEvent e) {
				}
				public void windowGainedFocus(WindowEvent e) {
					if (popup.isVisible()) {
						popup.dispose();
					}
				}
			});
    		
    		this.popup = CalendarFactory.create(root, this.date, showTime, this.locale);
    		this.popup.addDateListener(new DateChangeListener() {
    			public void dateChanged(DateChangeEvent e) {
                	if (DatePickerField.this.updateDate(e.getDate())) {
                		fireDateChanged();
                	}
                }
    		});
    	}
    	
    	Dimension dialogSize = this.popup.getSize();
    	Point location = this.button.getLocationOnScreen();
    	// Places the popup's right edge at the button's left edge, 2 pixels below the button.
    	this.popup.setLocation(
    			location.x - dialogSize.width,
    			location.y + this.button.getSize().height + 2
    	);

        this.popup.setVisible(true);
    }
    
    public void setDate(Date date) {
    	this.updateDate(date);
    }
    
    private boolean updateDate(Date newDate) {
    	// Returns true only on a real change; the same object or an equal date leaves everything
    	// untouched. This also ends the loop where setValue on the formatted field fires its value
    	// listener, which calls back here with the same object and gets false.
    	if (this.date != newDate) {
        	if (null == newDate || !newDate.equals(this.date)) {
        		this.date = newDate;
        		if (this.useFormattedField) {
        			((JFormattedTextField) this.textField).setValue(newDate);
        		}
        		else {
        			this.textField.setText(null == newDate ? "" : this.format.format(newDate));
        		}
        		if (null != this.popup) {
        			this.popup.setDate(this.date);
        		}
        		return true;
        	}
    	}
    	return false;
    }
    
    public Date getDate() {
    	return this.date;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        button.setEnabled(enabled);
        // Only the formatted field follows the enabled state; the plain field stays read-only.
        if (this.useFormattedField) {
        	this.textField.setEditable(enabled);
        }
    }

    protected void fireDateChanged() {
        // Guaranteed to return a non-null array.
        final Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying those that are interested in this event.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            final DateChangeEvent dateChangeEvent = new DateChangeEvent(this, this.getDate());
            // The list alternates listener class and listener instance, so i walks the class slots
            // from the end and i + 1 holds the matching listener.
            if (listeners[i] == DateChangeListener.class) {
                ((DateChangeListener) listeners[i + 1]).dateChanged(dateChangeEvent);
            }
        }
    }

    public void addDateChangeListener(DateChangeListener listener) {
        listenerList.add(DateChangeListener.class, listener);
    }

    public void removeDateChangeListener(DateChangeListener listener) {
        listenerList.remove(DateChangeListener.class, listener);
    }

	/**
	 * Closes popup (if it is open), or attempt to commit changes in text field (if it is used).
	 */
	public void closePopupOrCommit() {
		// An open popup is only closed. Otherwise the formatted field's text is committed, and on
		// a parse error, resetting the last valid value restores its text.
		if (null != this.popup && this.popup.isVisible()) {
			this.popup.dispose();
		}
		else if (useFormattedField) {
			JFormattedTextField textField = (JFormattedTextField) this.textField;
			try {
			    textField.commitEdit();
			    textField.setValue(textField.getValue());
			} catch (ParseException e) {
			    textField.setValue(textField.getValue());
			}
		}
	}
}
