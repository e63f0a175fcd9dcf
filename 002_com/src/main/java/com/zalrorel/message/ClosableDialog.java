package com.zalrorel.message;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * Dialog hosting the archive panel of the local archive. It is built once by the main frame and
 * shown again for every archive view; the main frame keeps its size and position.
 */
public class ClosableDialog extends JDialog implements ArchiveOwner {
	final ArchivePanel panel = new ArchivePanel(this);

	public ClosableDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);

		getContentPane().add(panel);
		setJMenuBar(panel.createMenuBar());
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
	}

	/**
	 * Lists the entries of the given archive and restores the column widths.
	 * @param service archive store
	 */
	public void showPanel(ArchiveService service) {
		panel.setService(service);
		panel.loadColumnWidths();
	}

	@Override
	public Window getWindow() {
		return this;
	}

	/**
	 * Saves the panel settings and hides the dialog.
	 */
	@Override
	public void close() {
		panel.close();
		setVisible(false);
	}
}
