/*
 * Abstract dialog base whose subclasses build an AppConfig from their controls, which may throw,
 * and load one back into them.
 */
package com.zalrorel.message;

import java.awt.Frame;

import javax.swing.JDialog;

public abstract class SettingsDialog extends JDialog {

	protected boolean accepted;

	protected SettingsDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	abstract AppConfig buildResult() throws Exception;

	abstract void applyResult(AppConfig result);
}
