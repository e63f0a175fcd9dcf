/*
 * Builds a one-row toolbar for a PageViewer: a zoom combo box, four navigation buttons and a print
 * button, each wired through an anonymous listener to a method that calls straight into the
 * viewer. ZOOM_LABELS and ZOOM_LEVELS are parallel arrays, so the combo's selected index picks the
 * zoom factor. Navigation reads and moves the viewer's pageIndex, and updateButtons then enables
 * or disables the buttons from that index and the page count.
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

public class ViewerToolbar extends JPanel {
	/**
	 * Lines up index for index with ZOOM_LABELS; the range 0.25 to 3.0 matches the clamp in
	 * PageViewer.paint.
	 */
	public static final float [] ZOOM_LEVELS = new float [] {
		0.25f, 0.5f, 0.75f, 1.00f, 1.50f, 2.00f, 3.00f
	};
	
	static final String [] ZOOM_LABELS = new String [] {
		"  25% ",
		"  50% ",
		"  75% ",
		"  100% ",
		"  150% ",
		"  200% ",
		"  300% "
	};
    
	private final JComboBox<String> zoomCombo;
	private final JButton firstButton;
	private final JButton prevButton;
	private final JButton nextButton;
	private final JButton lastButton;
	private final JButton printButton;
	
	/**
	 * Loaded once for the class in the locale held by Message.locale; it supplies the print button
	 * caption.
	 */
	static ResourceBundle messages = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
	
	private final PageViewer viewer;
	
	ViewerToolbar(PageViewer viewer_) {
		viewer = viewer_;
		zoomCombo = new JComboBox<>(ZOOM_LABELS);
		zoomCombo.setEditable(false);
		// The prototype value fixes the combo's width whatever label is selected.
		zoomCombo.setPrototypeDisplayValue("  300 %");
		zoomCombo.addActionListener(new ActionListener()  {
			public void actionPerformed(ActionEvent actionEvent) {
				ViewerToolbar.this.onZoomChanged();
			}
		});

		nextButton = new JButton(">");
		nextButton.setMargin(new Insets(0, 0, 0, 0));
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				ViewerToolbar.this.onNext(actionEvent);
			}
		});

		prevButton = new JButton("<");
		prevButton.setMargin(new Insets(0, 0, 0, 0));
		prevButton.addActionListener(new ActionListener()  {
			public void actionPerformed(ActionEvent actionEvent) {
				ViewerToolbar.this.onPrevious(actionEvent);
			}
		});

		firstButton = new JButton("<<");
		firstButton.setMargin(new Insets(0, 0, 0, 0));
		firstButton.addActionListener(new ActionListener()  {
			public void actionPerformed(ActionEvent actionEvent) {
				ViewerToolbar.this.onFirst(actionEvent);
			}
		});

		lastButton = new JButton(">>");
		lastButton.setMargin(new Insets(0, 0, 0, 0));
		lastButton.addActionListener(new ActionListener()  {
			public void actionPerformed(ActionEvent actionEvent) {
				ViewerToolbar.this.onLast(actionEvent);
			}
		});

		printButton = new JButton(messages.getString("Print"));
		printButton.setMargin(new Insets(0, 5, 0, 5));
		printButton.addActionListener(new ActionListener()  {
			public void actionPerformed(ActionEvent actionEvent) {
				ViewerToolbar.this.viewer.printImage();
			}            
		});

		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setVgap(0);
		flowLayout.setAlignment(FlowLayout.LEFT);
		setLayout(flowLayout);
		
		add(zoomCombo);
		JPanel buttonPanel = new JPanel(new GridLayout(1, 4)); 
		buttonPanel.add(firstButton);
		buttonPanel.add(prevButton);
		buttonPanel.add(nextButton);
		buttonPanel.add(lastButton);
		add(buttonPanel);
		add(printButton);
    }

	void onZoomChanged() {
		int z = zoomCombo.getSelectedIndex();
		// Index -1 means nothing is selected; 6 is the last index of ZOOM_LEVELS.
		if (z > 6 || z < 0)
			return;
		viewer.zoomTo(ZOOM_LEVELS[z]);
    }    

	void onFirst(ActionEvent actionEvent) {
		viewer.showPage(0);
		updateButtons();
    }

	void onLast(ActionEvent actionEvent) {
        // getPageCount is -1 until a page has been shown, so before that this asks for index -2,
        // which showPage ignores.
        viewer.showPage(viewer.getPageCount() - 1);
        updateButtons();
    }

	void onPrevious(ActionEvent actionEvent) {
		viewer.showPage(viewer.pageIndex - 1);
		updateButtons();
    }

	void onNext(ActionEvent actionEvent) {
		// Wraps from the last page back to the first: with 5 pages, index 4 moves to (4 + 1) % 5 =
		// 0.
		viewer.showPage((viewer.pageIndex + 1) % viewer.getPageCount());
        updateButtons();
    }

	void updateButtons() {
      boolean prev = (viewer.pageIndex > 0);
      // next is false only on the last page (with 5 pages, index 4 gives 5 % 5 = 0); prev is false
      // only on page 0.
      boolean next = ((viewer.pageIndex + 1) % viewer.getPageCount() != 0);

      this.firstButton.setEnabled(prev);
      this.lastButton.setEnabled(next);
      this.nextButton.setEnabled(next);
      this.prevButton.setEnabled(prev);
      viewer.revalidate();
    }

    void setZoomSelection(String s) {
        // Selection changes only when the string equals one of ZOOM_LABELS, padding included; a
        // change fires the combo's action listener and so reaches onZoomChanged.
        this.zoomCombo.setSelectedItem(s);
    }

    String getZoomSelection() {
    	return (String)this.zoomCombo.getSelectedItem();
    }

}
