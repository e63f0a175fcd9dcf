/*
 * Modal dialog that previews an ImageSequence page by page. A PageViewer sits in a scroll pane, a
 * ViewerToolbar drives its paging and zoom, and a close button hides the dialog so the same
 * instance can be reused. showAttachment loads a new sequence, shows its first page and refreshes
 * the toolbar state.
 */
package com.zalrorel.message;

import com.app.ui.EscapeCloser;
import com.zalrorel.viperclients.common.image.ImageSequence;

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

  private final PageViewer previewPanel;

  private final ViewerToolbar navigator;

  AttachmentPreviewDialog(final JDialog parent) {
    // The last argument makes the dialog modal, so setVisible(true) blocks the caller until the
    // dialog is hidden.
    super(parent, bundle.getString("title_Attachment_preview"), true);
    previewPanel = new PageViewer(bundle);
    navigator = new ViewerToolbar(previewPanel);
    getContentPane().add(new JScrollPane(previewPanel), BorderLayout.CENTER);
    JPanel bottomAreas = new JPanel(new BorderLayout());
    JButton CloseButton = new JButton(bundle.getString("jButton1_Text1"));

    ActionListener hideDialog = new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        // Hides rather than disposes, so the dialog can be shown again with another attachment.
        AttachmentPreviewDialog.this.setVisible(false);
      }
    };

    CloseButton.addActionListener(hideDialog);
    CloseButton.setMargin(new Insets(0, 0, 0, 0));
    JPanel closePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    closePanel.add(CloseButton);
    bottomAreas.add(closePanel, BorderLayout.EAST);
    JPanel navPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    navPanel.add(navigator);
    bottomAreas.add(navPanel, BorderLayout.CENTER);
    getContentPane().add(bottomAreas, BorderLayout.SOUTH);
    // Starts the toolbar on its 50% zoom entry; the padded text is passed exactly as written.
    navigator.setZoomSelection("  50% ");

    EscapeCloser.installEscapeClose(this);
    // The size must be set before centering, since the position below is computed from getWidth
    // and getHeight.
    setSize(500, 500);
    Dimension d = parent.getSize();

    // center over the parent dialog
    Point p = parent.getLocation();
    // Example: a parent of 800x600 at (100, 50) with this 500x500 dialog gives x = 100 + 150 = 250
    // and y = 50 + 50 = 100.
    int x = p.x + (d.width - getWidth()) / 2;
    int y = p.y + (d.height - getHeight()) / 2;
    setLocation(x, y);
  }

  public void showAttachment(final ImageSequence data) {
    // The viewer is cleared before the new source is set, and page 0 is shown before the toolbar
    // refreshes, so the zoom and button states reflect the loaded page.
    previewPanel.reset();
    previewPanel.setPageSource(data);
    previewPanel.showPage(0);
    navigator.onZoomChanged();
    navigator.updateButtons();
  }

  public static void main(final String[] args) {
    // Standalone launch with a throwaway frame and parent dialog, showing the viewer with no
    // attachment loaded.
    JDialog dialog = new AttachmentPreviewDialog(new JDialog(new JFrame()));
    dialog.setVisible(true);
  }
}
