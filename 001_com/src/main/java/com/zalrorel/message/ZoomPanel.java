/*
 * Provides the toolbar for a TiffViewer: a zoom combo box, first/previous/next/last page buttons
 * and a print button. The combo box index selects a factor from zoomLevels, which runs parallel to
 * zoomLabels, and passes it to viewer.zoomTo. Each navigation button calls viewer.showPage with an
 * index computed from viewer.pageIndex and getPageCount, then calls updateNavigation, which
 * enables or disables the buttons from the same two values and revalidates the viewer.
 */
package com.zalrorel.message;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class ZoomPanel extends JPanel {

	/**
	 * Index i here must match zoomLabels[i], and onZoomChanged hard-codes 6 as the last valid
	 * index, so the arrays must keep seven entries in the same order.
	 */
	public static final float[] zoomLevels = { 0.25f, 0.50f, 0.75f, 1.0f,
			1.5f, 2.0f, 3.0f };

	static final String[] zoomLabels = { "  25% ", "  50% ", "  75% ",
			"  100% ", "  150% ", "  200% ", "  300% " };

	private final JComboBox zoomBox;
	private final JButton firstButton;
	private final JButton previousButton;
	private final JButton nextButton;
	private final JButton lastButton;
	private final JButton printButton;

	static ResourceBundle messages = ResourceBundle.getBundle(
			"com.zalrorel.message.MessageRes", Message.locale);

	private final TiffViewer viewer;

	ZoomPanel(final TiffViewer viewer) {
		this.viewer = viewer;
		this.zoomBox = new JComboBox(zoomLabels);
		zoomBox.setEditable(false);
		// The prototype value fixes the combo box width, so the labels do not resize it.
		zoomBox.setPrototypeDisplayValue("  300 %");
		// The combo box also fires this action when setSelectedZoom changes the selection in code,
		// so restoring a saved zoom also applies it to the viewer.
		zoomBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onZoomChanged();
			}
		});

		nextButton = new JButton(">");
		nextButton.setMargin(new Insets(0, 0, 0, 0));
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				goNext(e);
			}
		});

		previousButton = new JButton("<");
		previousButton.setMargin(new Insets(0, 0, 0, 0));
		previousButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				goPrevious(e);
			}
		});

		firstButton = new JButton("<<");
		firstButton.setMargin(new Insets(0, 0, 0, 0));
		firstButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				goFirst(e);
			}
		});

		lastButton = new JButton(">>");
		lastButton.setMargin(new Insets(0, 0, 0, 0));
		lastButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				goLast(e);
			}
		});

		printButton = new JButton(messages.getString("Print"));
		printButton.setMargin(new Insets(0, 5, 0, 5));
		printButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				viewer.printPages();
			}
		});

		final FlowLayout mainLayout = new FlowLayout();
		mainLayout.setVgap(0);
		mainLayout.setAlignment(FlowLayout.LEFT);
		setLayout(mainLayout);

		this.add(zoomBox);

		final JPanel navigationPanel = new JPanel(new GridLayout(1, 4));
		navigationPanel.add(firstButton);
		navigationPanel.add(previousButton);
		navigationPanel.add(nextButton);
		navigationPanel.add(lastButton);

		add(navigationPanel);

		add(printButton);

	}

	void onZoomChanged() {
		final int i = this.zoomBox.getSelectedIndex();
		// An index of -1 (nothing selected) or an index past the table is ignored, leaving the
		// current zoom unchanged.
		if (i > 6 || i < 0)
			return;

		viewer.zoomTo(zoomLevels[i]);
	}

	void goFirst(final ActionEvent e) {
		viewer.showPage(0);
		updateNavigation();
	}

	void goLast(final ActionEvent e) {
		viewer.showPage(viewer.getPageCount() - 1);
		updateNavigation();
	}

	void goPrevious(final ActionEvent e) {
		viewer.showPage(viewer.pageIndex - 1);
		updateNavigation();
	}

	void goNext(final ActionEvent e) {
		// The modulo wraps the last page back to the first: with 5 pages at index 4, (4+1)%5 gives
		// 0.
		viewer.showPage((viewer.pageIndex + 1) % viewer.getPageCount());
		updateNavigation();
	}

	void updateNavigation() {
		boolean firstDisabled = viewer.pageIndex <= 0;
		// The last page is detected by the next index wrapping to 0. For example, 5 pages at index
		// 4 give 5%5=0, which disables next and last. At index 0, first and previous are disabled.
		boolean lastDisabled = (viewer.pageIndex + 1) % viewer.getPageCount() == 0;

		firstButton.setEnabled(!firstDisabled);
		lastButton.setEnabled(!lastDisabled);
		nextButton.setEnabled(!lastDisabled);
		previousButton.setEnabled(!firstDisabled);

		viewer.revalidate();
	}

	/**
	 * The string must match a label exactly, including its padding, such as "  100% ". The combo
	 * box is not editable, so any other value leaves the selection unchanged.
	 */
	void setSelectedZoom(final String selectedItem) {
		zoomBox.setSelectedItem(selectedItem);
	}

	String getSelectedZoom() {
		return (String) zoomBox.getSelectedItem();
	}
}
