/*
 * Shows an image attachment in a modal dialog with a scrollable viewer, a zoom bar and a Close
 * button. The zoom control is built around the same viewer instance, so zoom changes act on
 * whatever page the viewer shows. Callers build the dialog once over a parent dialog, then call
 * showImage for each attachment and make the dialog visible.
 */
package com.zalrorel.message;

import com.app.ui.EscapeCloser;
import com.zalrorel.viperclients.common.images.ImageSource;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class AttachmentPreviewDialog extends JDialog {
    static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
	private final TiffViewer viewer = new TiffViewer(bundle);
	/**
	 * Shares the viewer above, so this field must be initialised after it; field initialisers run
	 * in textual order.
	 */
	private final ZoomPanel zoomControl = new ZoomPanel(viewer);
	
	AttachmentPreviewDialog(JDialog j){
		super(j, bundle.getString("title_Attachment_preview"), true);
		getContentPane().add(new JScrollPane(viewer), BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new BorderLayout());
		JButton closeButton = new JButton(bundle.getString("jButton1_Text1"));
		closeButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				setVisible(false);
			}
		});
		closeButton.setMargin(new Insets(0,0,0,0));
		JPanel closeButtonHolder = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		closeButtonHolder.add(closeButton);
		buttonPanel.add(closeButtonHolder, BorderLayout.EAST);

        JPanel zoomPanelHolder = new JPanel(new FlowLayout(FlowLayout.CENTER));
		zoomPanelHolder.add(zoomControl);
        buttonPanel.add(zoomPanelHolder, BorderLayout.CENTER);

		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// Sets the starting zoom before any image is loaded, so every new image opens at this
		// level.
		zoomControl.setSelectedZoom("  50% ");
		EscapeCloser.installEscapeClose(this);
		setSize(500, 500);
		// Centres the 500x500 dialog over its owner; for example, an owner at (100,100) sized
		// 800x600 gives (100+150, 100+50) = (250,150).
		Dimension d = j.getSize();
		Point l = j.getLocation();
		setLocation(l.x + (d.width - getWidth())/2, l.y + (d.height - getHeight())/2);
	}
	
	/**
	 * Clears the viewer, loads the new source and shows its first page, then refreshes zoom and
	 * navigation so the controls match the new page count and scale.
	 */
	public void showImage(ImageSource imageSource){
		viewer.reset();
		viewer.setImageSource(imageSource);
		viewer.showPage(0);
		zoomControl.onZoomChanged();
		zoomControl.updateNavigation();
	}
	
	public static void main(String[] args){
		AttachmentPreviewDialog dialog = new AttachmentPreviewDialog(new JDialog(new JFrame()));
		dialog.setVisible(true);
	}

}
