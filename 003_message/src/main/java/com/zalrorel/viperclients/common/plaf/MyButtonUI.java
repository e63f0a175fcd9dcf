package com.zalrorel.viperclients.common.plaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Button (and toggle button) delegate, installed by name through UIManager ("ButtonUI",
 * "ToggleButtonUI"). Holds no per-button state, so one instance serves all buttons.
 */
public class MyButtonUI extends BasicButtonUI
{
  private static final MyButtonUI buttonUI = new MyButtonUI();

  public static ComponentUI createUI( JComponent c )
  {
    return buttonUI;
  }
}
