package com.zalrorel.message.client;

import com.zalrorel.message.ArchivePanel;
import com.zalrorel.message.ArchiveSource;
import com.zalrorel.message.ArchiveOwner;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

/**
 * Encapsulates archive content and operations.
 */
public class ArchiveFrame extends JFrame implements ArchiveOwner {
	private final ArchivePanel controller = new ArchivePanel(this);
	Preferences prefs;

	/**
	 * Constructs new archive frame.
	 * @param title frame title
	 */
	public ArchiveFrame(String title) {
		super(title);

		getContentPane().add(controller);
		setJMenuBar(controller.createMenuBar());
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		prefs = Preferences.userRoot();
		prefs = prefs.node("1stbp").node("Message");
		setSize(new Dimension(prefs.getInt("DlgArchiveWidth", 1015), prefs.getInt("DlgArchiveHeight", 760 )));
		doLayout();

		// Centering the window
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = getSize();
		if (size.height > screen.height)
			size.height = screen.height;
		if (size.width > screen.width)
			size.width = screen.width;
		setLocation(prefs.getInt("DlgArchiveX", (screen.width - size.width) / 2), prefs.getInt("DlgArchiveY", (screen.height - size.height) / 2));
		setDefaultCloseOperation(EXIT_ON_CLOSE);
	}

	/**
	 * Sets archive content.
	 * @param daemon archive source
	 */
	public void setContent(ArchiveSource daemon) {
		controller.setService(daemon);
	}

	@Override
	public Window getWindow() {
		return this;
	}

	@Override
	public void setVisible(boolean b) {
		if (b) {
			controller.loadColumnWidths();
		}

		super.setVisible(b);
	}

	/**
	 * Closes archive.
	 */
	@Override
	public void close() {
		controller.close();

		Point location = getLocation();
		prefs.putInt("DlgArchiveWidth",  (int) getSize().getWidth());
		prefs.putInt("DlgArchiveHeight", (int) getSize().getHeight());
		prefs.putInt("DlgArchiveX", location.x);
		prefs.putInt("DlgArchiveY", location.y);
		try {
			prefs.sync();
		} catch (Exception ignored) {}


		dispose();
	}
}
