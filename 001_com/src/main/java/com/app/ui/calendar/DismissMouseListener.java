/*
 * Routes each glass-pane press and release either to the deepest component under the pointer
 * inside the dialog's time spinner or to the inherited forwarding, choosing per event by whether
 * the spinner currently has a parent.
 */
package com.app.ui.calendar;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * While the spinner is shown, clicks inside it are forwarded to the spinner and a press
 * outside it refreshes the labels and hides the glass pane; otherwise the default forwarding applies.
 */
class DismissMouseListener extends GlassPaneMouseForwarder {
    private final TimeCalendarDialog popup;

    DismissMouseListener(final TimeCalendarDialog popup, final CalendarDialog datepicker) {
        super(datepicker);
        this.popup = popup;
    }

    @Override
    public void mousePressed(final MouseEvent e) {
        // A non-null parent means the spinner is in the component tree, and the point is mapped
        // into spinner coordinates before the hit test.
        if (popup.spinner.getParent() != null) {
            final Point pointSpinner = SwingUtilities.convertPoint(glassPane, e.getPoint(), popup.spinner);
            final boolean isInCalendar = popup.spinner.contains(pointSpinner);
            if (isInCalendar) {
                final Component component = SwingUtilities.getDeepestComponentAt(popup.spinner,
                        pointSpinner.x, pointSpinner.y);
                // The event is rebuilt in the target's own coordinates, so listeners there see a
                // local point.
                component.dispatchEvent(SwingUtilities.convertMouseEvent(glassPane, e, component));
            } else {
                // Labels are updated before the overlay hides, and consuming keeps this press from
                // reaching anything else.
                popup.refreshLabels();
                glassPane.setVisible(false);
                e.consume();
            }
        } else {
            super.mousePressed(e);
        }
    }

    @Override
    public void mouseReleased(final MouseEvent e) {
        if (popup.spinner.getParent() != null) {
            final Point pointSpinner = SwingUtilities.convertPoint(glassPane, e.getPoint(), popup.spinner);
            final boolean isInCalendar = popup.spinner.contains(pointSpinner);
            if (isInCalendar) {
                final Component component = SwingUtilities.getDeepestComponentAt(popup.spinner,
                        pointSpinner.x, pointSpinner.y);
                component.dispatchEvent(SwingUtilities.convertMouseEvent(glassPane, e, component));
            } else {
                // Only a press dismisses; a release outside is just swallowed and the glass pane
                // stays as it is.
                e.consume();
            }
        } else {
            super.mouseReleased(e);
        }
    }

}
