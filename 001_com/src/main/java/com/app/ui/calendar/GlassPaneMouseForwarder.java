/*
 * Mouse listener for a CalendarDialog's glass pane that passes events through to the content-pane
 * component beneath the pointer. It synthesises entered and exited events as the deepest component
 * under the pointer changes, and the last hovered component is its only state. Presses and
 * releases go only to the owner's year spinner while it has a parent. A press elsewhere switches
 * back to the year label and hides the glass pane.
 */
package com.app.ui.calendar;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Forward mouse events from glass pane down to component under glass pane.
 * 
 */
class GlassPaneMouseForwarder extends MouseInputAdapter {
	private final CalendarDialog owner;
	private Component hoveredComponent;
	protected final Component glassPane;
	protected final Component contentPane;
	
	GlassPaneMouseForwarder(CalendarDialog owner) {
		this.owner = owner;
		this.glassPane = owner.getGlassPane();
		this.contentPane = owner.getContentPane();
	}

	@Override
	public void mouseEntered(MouseEvent me) {
		Point glassPanePoint = me.getPoint();
		Point contentPanePoint = SwingUtilities.convertPoint(this.glassPane, glassPanePoint, this.contentPane);
		// Only a component found under the pointer becomes hovered; otherwise the previous one is
		// kept.
		Component component = SwingUtilities.getDeepestComponentAt(this.contentPane, contentPanePoint.x, contentPanePoint.y);
		if (null != component) {
			this.hoveredComponent = component;
			this.hoveredComponent.dispatchEvent(SwingUtilities.convertMouseEvent(this.glassPane, me, this.hoveredComponent));
		}
	}

	@Override
	public void mouseExited(MouseEvent me) {
		if (null != this.hoveredComponent) {
			this.hoveredComponent.dispatchEvent(SwingUtilities.convertMouseEvent(this.glassPane, me, this.hoveredComponent));
			this.hoveredComponent = null;
		}
	}
	
	@Override
	public void mouseMoved(MouseEvent me) {
		this.forwardMouse(me);
	}
	
	public void forwardMouse(MouseEvent me) {
		Point glassPanePoint = me.getPoint();
		Point contentPanePoint = SwingUtilities.convertPoint(this.glassPane, glassPanePoint, this.contentPane);
		Component currentComponent = SwingUtilities.getDeepestComponentAt(this.contentPane, contentPanePoint.x, contentPanePoint.y);
		// On a change, the old component gets a synthesised exit and the new one an enter, with
		// points converted to each component's own coordinates.
		if (currentComponent != this.hoveredComponent) {
			if (null != this.hoveredComponent) {
				Point hoveredPoint = SwingUtilities.convertPoint(this.contentPane, contentPanePoint, this.hoveredComponent);
				this.hoveredComponent.dispatchEvent(
						new MouseEvent(
								this.hoveredComponent, MouseEvent.MOUSE_EXITED, me.getWhen(),
								me.getModifiers(), 
								hoveredPoint.x, hoveredPoint.y,
								me.getClickCount(), 
								me.isPopupTrigger()
						)
				);
			}
			if (null != currentComponent) {
				Point componentPanePoint = SwingUtilities.convertPoint(this.contentPane, contentPanePoint, currentComponent);
				currentComponent.dispatchEvent(
						new MouseEvent(
								currentComponent, MouseEvent.MOUSE_ENTERED, me.getWhen(),
								me.getModifiers(), 
								componentPanePoint.x, componentPanePoint.y,
								me.getClickCount(), 
								me.isPopupTrigger()
						)
				);
			}
			this.hoveredComponent = currentComponent;
		}
		
		if (null != this.hoveredComponent) {
			// Here hoveredComponent and currentComponent are the same, so converting against
			// currentComponent matches the dispatch target.
			this.hoveredComponent.dispatchEvent(SwingUtilities.convertMouseEvent(this.glassPane, me, currentComponent));
		}
	}
	@Override
	public void mouseDragged(MouseEvent me) {
		this.forwardMouse(me);
	}
	
	/***************** Year spinner presses and releases *****************/
	@Override
	public void mousePressed(MouseEvent me) {
		// A spinner without a parent is not in the dialog's component tree, so the press is left
		// alone.
		if (null == this.owner.yearSpinner.getParent()) {
			return;
		}
		Point glassPanePoint = me.getPoint();
		Point yearSpinnerPoint = SwingUtilities.convertPoint(this.glassPane, glassPanePoint, this.owner.yearSpinner);
		// Inside the spinner, the press goes to its deepest child, such as an arrow button.
		// Outside it, the year label is restored, the glass pane hidden and the event consumed.
		if (this.owner.yearSpinner.contains(yearSpinnerPoint)) {
			Component component = SwingUtilities.getDeepestComponentAt(this.owner.yearSpinner, yearSpinnerPoint.x, yearSpinnerPoint.y);
			component.dispatchEvent(SwingUtilities.convertMouseEvent(this.glassPane, me, component));
		}
		else {
			this.owner.showYearLabel();
			this.glassPane.setVisible(false);
			me.consume();
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent me) {
		if (null == this.owner.yearSpinner.getParent()) {
			return;
		}
		
		Point glassPanePoint = me.getPoint();
		Point yearSpinnerPoint = SwingUtilities.convertPoint(this.glassPane, glassPanePoint, this.owner.yearSpinner);
		if (this.owner.yearSpinner.contains(yearSpinnerPoint)) {
			Component component = SwingUtilities.getDeepestComponentAt(this.owner.yearSpinner, yearSpinnerPoint.x, yearSpinnerPoint.y);
			component.dispatchEvent(SwingUtilities.convertMouseEvent(this.glassPane, me, component));
		}
		else {
			// Releases outside the spinner are consumed, matching the press handling.
			me.consume();
		}
	}
}
