/*
 * Binds the Escape key on a window's root pane so that, while the window is focused, pressing it
 * either disposes the window or runs a caller-supplied action. Each install call builds a fresh
 * ActionMap holding one entry under the key "dispose". It then hands that map to a shared helper,
 * which chains it over the root pane's existing maps and maps Escape to that key.
 */
package com.app.ui;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ComponentInputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.KeyStroke;

/**
 * Installs an action to be triggered when user presses ESCAPE key. Supports undecorated frames/dialogs.
 * 
 */
public final class EscapeCloser {
    /**
     * The action's event source is the root pane the binding lives on, so its parent is the window
     * to dispose; a parent of any other type is left open.
     */
    private static ActionMap createDisposeActionMap() {
        ActionMap map = new ActionMap();
        map.put("dispose", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Container parent = ((JRootPane) e.getSource()).getParent();
                if (parent instanceof JFrame) {
                    ((JFrame) parent).dispose();
                }
                else if (parent instanceof JDialog) {
                    ((JDialog) parent).dispose();
                }
                else if (parent instanceof JWindow) {
                    ((JWindow) parent).dispose();
                }
            }});
        return map;
    }

    private EscapeCloser() {
    }

    public static void installEscapeClose(JFrame frame) {
        applyActionMaps(frame.getRootPane(), createDisposeActionMap());
    }

    public static void installEscapeClose(JDialog dialog) {
        applyActionMaps(dialog.getRootPane(), createDisposeActionMap());
    }

    public static void installEscapeAction(JDialog dialog, Action action) {
        JRootPane rootPane = dialog.getRootPane();
        ActionMap map = new ActionMap();
        map.put("dispose", action);
        applyActionMaps(rootPane, map);
    }

    /**
     * The new maps get the old ones as parents, so every binding already on the root pane keeps
     * resolving. A later install layers another map on top, and its "dispose" entry wins.
     */
    private static void applyActionMaps(JRootPane rootPane, ActionMap map) {
        ActionMap parentMap = rootPane.getActionMap();
        if (parentMap != null) {
            map.setParent(parentMap);
        }
        rootPane.setActionMap(map);
        // WHEN_IN_FOCUSED_WINDOW bindings need a ComponentInputMap tied to this root pane, which
        // is why the existing map is cast to one.
        ComponentInputMap inputMap = new ComponentInputMap(rootPane);
        ComponentInputMap parentInputMap = (ComponentInputMap) rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        if (parentInputMap != null) {
            inputMap.setParent(parentInputMap);
        }
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "dispose");
        rootPane.setInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW, inputMap);
    }
}
