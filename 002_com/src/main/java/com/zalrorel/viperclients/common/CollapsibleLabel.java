/*
 * Shows a clickable label with a small triangle icon that hides or shows another component. The
 * target is hidden at construction, and each click flips the state through setExpanded, which
 * swaps the right-pointing icon for the down-pointing one and sets the target's visibility. Both
 * 9x9 icons are drawn once, when the class loads, and shared by all instances.
 */
package com.zalrorel.viperclients.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class CollapsibleLabel extends JLabel {
  /**
   * This matches the target's visibility only as long as every change goes through setExpanded.
   * Clicks flip this flag, not the target's own state.
   */
  private boolean expanded;

  private final Component target;

  private static final ImageIcon downIcon = createDownArrow();

  private static final ImageIcon rightIcon = createRightArrow();

  public CollapsibleLabel(final String text, final Component target) {
    super(text, rightIcon, SwingConstants.LEADING);

    this.target = target;
    // Starts collapsed, to match the right-pointing icon passed to super.
    this.target.setVisible(false);

    addMouseListener(new MouseAdapter() {
      /**
       * {@inheritDoc}
       */
      @Override
      public void mouseClicked(final MouseEvent e) {
        super.mouseClicked(e);
        setExpanded(!expanded);
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void mouseEntered(final MouseEvent e) {
        super.mouseEntered(e);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void mouseExited(final MouseEvent e) {
        super.mouseExited(e);
        // A null cursor makes the label use its parent's cursor again.
        setCursor(null);
      }
    });
  }

  private static ImageIcon createRightArrow() {
    final BufferedImage image = new BufferedImage(9, 9, BufferedImage.TYPE_INT_ARGB);
    final Graphics2D graphics = (Graphics2D) image.getGraphics();
    graphics.setColor(Color.BLACK);
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // Vertical edge at x=2 from y=0 to y=8, tip at (7,4): a triangle pointing right.
    final int xPoints[] = { 2, 7, 2 };
    final int yPonts[] = { 0, 4, 8 };
    graphics.fillPolygon(xPoints, yPonts, xPoints.length);
    graphics.dispose();

    return new ImageIcon(image);
  }

  private static ImageIcon createDownArrow() {
    final BufferedImage image = new BufferedImage(9, 9, BufferedImage.TYPE_INT_ARGB);
    final Graphics2D graphics = (Graphics2D) image.getGraphics();
    graphics.setColor(Color.BLACK);
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // Base along y=2 from x=0 to x=8, tip at (4,7): a triangle pointing down.
    final int xPoints[] = { 0, 4, 8 };
    final int yPonts[] = { 2, 7, 2 };
    graphics.fillPolygon(xPoints, yPonts, xPoints.length);
    graphics.dispose();

    return new ImageIcon(image);
  }

  /**
   * Can be called from code as well as by a click. Icon, visibility and flag are set together so
   * they stay in step.
   */
  public void setExpanded(final boolean b) {
    setIcon(b ? downIcon : rightIcon);
    target.setVisible(b);
    expanded = b;
  }
}
