package com.zalrorel.viperclients.common.plaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Tabbed pane delegate, installed by name through UIManager ("TabbedPaneUI"). A tabbed pane UI
 * keeps per-pane state, so each pane gets its own instance.
 */
public class MyTabbedPaneUI extends BasicTabbedPaneUI
{
  public static ComponentUI createUI( JComponent c )
  {
    return new MyTabbedPaneUI();
  }
}
