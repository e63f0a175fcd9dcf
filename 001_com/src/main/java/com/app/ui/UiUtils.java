/*
 * Static Swing helpers for a few jobs: running a task on a background thread while a window is
 * shown and later disposed, building flat buttons that share gray line borders, and keeping table
 * edits committed. They also show JOptionPane dialogs anchored to the frame of a given component.
 * The option-pane wrappers all go through findFrame, which logs when it is given null or falls
 * back to the shared root frame. runInDialog coordinates a worker thread and a separate display
 * thread through a latch and a flag.
 */
package com.app.ui;

import com.app.log.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableCellEditor;

public final class UiUtils {
	/**
	 * The unselected border is a 1-pixel line with 1 and 4 pixel padding, and the selected one is
	 * a 2-pixel line with 0 and 3 pixel padding. Both add up to the same 2 and 5 pixel insets, so
	 * toggling does not shift the text.
	 */
	static private final Border UNSELECTED_BORDER = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(1, 4, 1, 4));
	static private final Border SELECTED_BORDER = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY, 2), BorderFactory.createEmptyBorder(0, 3, 0, 3));
	
	private UiUtils() {
	}

	/**
	 * Runs the callable on a different thread.
	 * Shows a dialog while the callable is still running.
	 * You should <b>NOT</b> show the dialog beforehand.
	 * Disposes the dialog when the callable is complete.
	 */
	static public<T> Future<T> runInDialog(Callable<T> callable, final Window window) {
		// The latch opens when the window is activated, or when the display thread finds the task
		// already done or fails to show the window. The worker waits on it before disposing, so
		// dispose follows the window's appearance.
		final CountDownLatch latch = new CountDownLatch(1);
		final AtomicBoolean done = new AtomicBoolean();
		
		final WindowAdapter listener = new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent event) {
				latch.countDown();
			}
		};
		window.addWindowListener(listener);
		
		ExecutorService executor = Executors.newSingleThreadExecutor();
		
		Future<T> future = executor.submit(new Callable<T>() {
			public T call() throws Exception {
				try {
					return callable.call();
				}
				finally {
					// The flag is set before waiting so that a display thread starting late sees
					// the task already done and skips showing the window.
					done.set(true);
					
					// This runs even when the callable throws; the exception still reaches the
					// Future, after the window is disposed and the listener removed.
					latch.await();
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								window.dispose();
							}
						});
					}
					finally {
						window.removeWindowListener(listener);
					}
				}
			}
		});
		
		// add sequence to make sure dialog will close
		ThreadFactory threadFactory = Executors.defaultThreadFactory();
		// A separate thread shows the window because setVisible on a modal dialog blocks inside
		// invokeAndWait until the worker disposes it.
		threadFactory.newThread(new Runnable() {
			public void run() {
				if (done.get()) {
					latch.countDown();
				}
				else {
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								window.setVisible(true);
							}
						});
					}
					catch (Exception ex) {
						latch.countDown();
					}
				}
			}
		}).start();
		
		// Shutdown lets the already submitted task finish and only then stops the executor's
		// thread; the returned Future delivers the callable's result or exception.
		executor.shutdown();

		return future;
	}
	
	/**
	 * Recurses depth-first through every nested Container, so all descendants, not just direct
	 * children, take the new enabled state; the container itself is not changed.
	 */
	static public void setEnabledRecursive(Container container, boolean enabled) {
		for (int i = 0, n = container.getComponentCount(); i < n; i++) {
			Component component = container.getComponent(i);
			
			component.setEnabled(enabled);
			if (component instanceof Container) {
				setEnabledRecursive((Container) component, enabled);
			}
		}
	}
	
	static public JButton createButton(String text) {
		JButton button = new JButton(text);
		button.setFocusable(false);
		button.setFocusPainted(false);
		button.setContentAreaFilled(false);
		button.setBorder(UNSELECTED_BORDER);
		return button;
	}
	
	static public JButton createButton(Action action) {
		JButton button = new JButton(action);
		button.setFocusable(false);
		button.setFocusPainted(false);
		button.setContentAreaFilled(false);
		button.setBorder(UNSELECTED_BORDER);
		return button;
	}
	
	static public JToggleButton createToggleButton(String text) {
		// setSelected is overridden so that programmatic selection changes also update the border;
		// the action listener covers clicks.
		final JToggleButton toggleButton = new JToggleButton(text, false) {
			@Override
			public void setSelected(boolean b) {
				super.setSelected(b);
				setBorder(isSelected() ? SELECTED_BORDER : UNSELECTED_BORDER);
			}
		};
		toggleButton.setFocusable(false);
		toggleButton.setFocusPainted(false);
		toggleButton.setContentAreaFilled(false);
		toggleButton.setBorder(UNSELECTED_BORDER);
		toggleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleButton.setBorder(toggleButton.isSelected() ? SELECTED_BORDER : UNSELECTED_BORDER);
			}
		});
		
		return toggleButton;
	}
	
	static public JButton createIconButton(Icon icon) {
		JButton button = new JButton(icon);
		button.setFocusPainted(false);
		button.setContentAreaFilled(false);
		button.setBorder(UNSELECTED_BORDER);
		
		return button;
	}
	
	/**
	 * Runs runInDialog with a modal dialog that has no owner, blocks on the Future, and logs the
	 * result, the wrapped failure or an interruption.
	 */
	static public void computeAndShow(String[] args) {
		Future<Double> future = runInDialog(new Callable<Double>() {
			public Double call() {
				Log.info("Computing");
				
				for (int i = 0; i < 10000000; i++) {
					Math.sqrt(Math.pow(Math.PI, Math.PI));
				}
				
				Log.info("Done computing");
				return Math.sqrt(Math.pow(Math.PI, Math.PI));
			}
		}, new JDialog((JFrame) null, true));
		
		try {
			Log.info(future.get());
		}
		catch (ExecutionException ex) {
			Log.info(ex);
		}
		catch (InterruptedException ex) {
			Log.info("Interrupted");
		}
	}

	public static JButton createCompactIconButton(Icon icon) {
		JButton newButton = new JButton(icon);
		newButton.setMargin(new Insets(0, 0, 0, 0));
		return newButton;
	}

	static public void configureTable(final JTable table) {
		// Make sure values get committed.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		// Moving or resizing a column first ends any active edit, committing the value if the
		// editor accepts it and cancelling otherwise.
		table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			@Override
			public void columnAdded(TableColumnModelEvent e) {
			}

			@Override
			public void columnRemoved(TableColumnModelEvent e) {
			}

			@Override
			public void columnMoved(TableColumnModelEvent e) {
				stopTableEditing(table);
			}

			@Override
			public void columnMarginChanged(ChangeEvent e) {
				stopTableEditing(table);
			}

			@Override
			public void columnSelectionChanged(ListSelectionEvent e) {
			}
		});
		
		// Typing into the table moves focus into the cell editor instead of leaving it on the
		// table.
		table.setSurrendersFocusOnKeystroke(true);
	}
	
	static public void stopTableEditing(final JTable table) {
		if (table.isEditing()) {
			TableCellEditor editor = table.getCellEditor();
			// stopCellEditing returns false when the editor rejects its current value; cancelling
			// then discards that value so the table leaves edit mode.
			if (!editor.stopCellEditing()) {
				editor.cancelCellEditing();
			}
		}
	}
	
	/**
	 * Gets the frame through JOptionPane, which falls back to its shared root frame when no
	 * ancestor frame exists. A null component and that fallback are each logged with a fresh
	 * exception for its stack trace, yet the frame is still returned.
	 */
	static public Frame findFrame(Component component) {
        if (component == null) {
            Log.unexpected("Requested frame for null component.", new Exception());
        }
    	Frame frame = JOptionPane.getFrameForComponent(component);
        if (JOptionPane.getRootFrame() == frame) {
        	Log.unexpected("Returning default root frame for component", component, new Exception());
        }
        return frame;
	}

	static public String showInputDialog(Component component, Object object, Object selectionValue) {
		return JOptionPane.showInputDialog(findFrame(component), object, selectionValue);
	}
	
	static public String showInputDialog(Component component, Object object, String title, int messageType) {
		return JOptionPane.showInputDialog(findFrame(component), object, title, messageType);
	}
	
	static public Object showInputDialog(Component component, Object message, String title, int messageType, Icon icon, Object[] selectionValues, Object initialSelectionValue) {
		return JOptionPane.showInputDialog(findFrame(component), message, title, messageType, icon, selectionValues, initialSelectionValue);
	}

	static public void showMessage(Component component, Object object) {
		JOptionPane.showMessageDialog(findFrame(component), object);
	}
	
	static public void showMessage(Component component, Object object, String title, int messageType) {
		JOptionPane.showMessageDialog(findFrame(component), object, title, messageType);
	}

	static public int showConfirm(Component component, Object object, String title, int optionType) {
		return JOptionPane.showConfirmDialog(findFrame(component), object, title, optionType);
	}
	
	static public int showConfirm(Component component, Object object, String title, int optionType, int messageType) {
		return JOptionPane.showConfirmDialog(findFrame(component), object, title, optionType, messageType);
	}
	
	static public int showOption(Component component, Object object, String title, int optionType, int messageType, Icon icon, Object options[], Object initialValue) {
		return JOptionPane.showOptionDialog(findFrame(component), object, title, optionType, messageType, icon, options, initialValue);
	}

	/**
	 * Disables the given table keystrokes.
	 * 
	 * @param table the table whose keys get disabled
	 * @param keyCodes   the key codes of the keys to disable
	 */
	static public void disableKeys(JTable table, int... keyCodes) {
		// Each listed key, pressed without modifiers, is rebound in the
		// ancestor-of-focused-component map to one named action, replacing its previous table
		// binding.
		InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		for (int keyCode : keyCodes) {
			im.put(KeyStroke.getKeyStroke(keyCode, 0), "dummy-table-action");
		}
	}
	
	/**
	 * Walks up the parent chain and, at every JTabbedPane on the way, selects the tab holding the
	 * previous child, so all nested tabs open down to the component.
	 */
	static public void revealInTabs(Component component) {
		Component lastComponent = component;
	    Component parent = lastComponent.getParent();
	    while (parent != null) {
	    	if (parent instanceof JTabbedPane) {
	    		((JTabbedPane) parent).setSelectedComponent(lastComponent);
	        }
	    	lastComponent = parent;
	    	parent = parent.getParent();
	    }
	}
}
