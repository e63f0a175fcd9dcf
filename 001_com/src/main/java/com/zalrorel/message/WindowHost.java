package com.zalrorel.message;

import java.awt.Window;

/**
 * Interface for working with AWT Windows
 */
public interface WindowHost
{
	public void show();
	
	/**
	 * Returns java window object
	 */
	public Window getWindow();
}
