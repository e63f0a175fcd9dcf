/*
 * Installs application-wide Swing defaults into UIManager: selection, focus and scroll bar colors,
 * one small plain font for most component types, and replacement UI delegate classes. Everything
 * happens in the static initializer, so it runs once when the class is first initialized, and
 * callers trigger that through the empty init method. Swing reads these keys when a component's UI
 * delegate is installed. The class must therefore be initialized before any affected component is
 * created; components built earlier keep their old look until their UI is updated.
 */
package com.zalrorel.viperclients.common;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.plaf.InsetsUIResource;

public final class UiTheme {

    static {

        // Three base colors, plus a scroll bar shadow derived from the first with Color.darker,
        // are reused across many keys below.
        final Color VP_TITLED_BORDER_COLOR = new Color(0x5A, 0x86, 0xCD); // 5A86CD
        final Color VP_LIST_SELECTION_COLOR = new Color(0x59, 0x9A, 0xCA); 
        final Color VP_TEXT_SELECTION_BACK_COLOR = new Color(0xAE, 0xCE, 0xE6);
        final Color VP_SCROLL_BAR_THUMB_SHADOW_COLOR = VP_TITLED_BORDER_COLOR.darker();

        // One plain 11-point Helvetica font is shared by all the font keys. If that family is not
        // installed, Java substitutes its default logical font.
        Font f = new Font("Helvetica", Font.PLAIN, 11);

        UIManager.put("ScrollBar.thumb", VP_TITLED_BORDER_COLOR); 
        UIManager.put("ScrollBar.background", Color.LIGHT_GRAY); 
        UIManager.put("ScrollBar.thumbHighlight", VP_LIST_SELECTION_COLOR);
        UIManager.put("ScrollBar.thumbShadow", VP_SCROLL_BAR_THUMB_SHADOW_COLOR); 

        UIManager.put("List.selectionBackground", VP_LIST_SELECTION_COLOR);

        UIManager.put("ComboBox.selectionBackground", VP_LIST_SELECTION_COLOR);
        // Menus and menu items use plain gray for selection rather than the base colors.
        UIManager.put("MenuItem.selectionBackground", Color.gray);
        UIManager.put("Menu.selectionBackground", Color.gray);

        UIManager.put("Table.selectionBackground", VP_LIST_SELECTION_COLOR);
        UIManager.put("TextField.selectionBackground", VP_TEXT_SELECTION_BACK_COLOR);
        UIManager.put("PasswordField.selectionBackground", VP_TEXT_SELECTION_BACK_COLOR);
        UIManager.put("TextArea.selectionBackground", VP_TEXT_SELECTION_BACK_COLOR);
        UIManager.put("TextPane.selectionBackground", VP_TEXT_SELECTION_BACK_COLOR);
        UIManager.put("Tree.selectionBackground", VP_LIST_SELECTION_COLOR);

        UIManager.put("Label.font", f);
        UIManager.put("OptionPane.font", f);

        UIManager.put("Button.font", f);
        UIManager.put("Button.focus", VP_TITLED_BORDER_COLOR);
        
        UIManager.put("CheckBox.font", f);
        UIManager.put("CheckBox.focus", VP_TITLED_BORDER_COLOR);
        
        UIManager.put("RadioButton.font", f);
        UIManager.put("RadioButton.focus", VP_TITLED_BORDER_COLOR);

        UIManager.put("TabbedPane.font", f);
        UIManager.put("TabbedPane.focus", VP_TITLED_BORDER_COLOR);

        UIManager.put("TableHeader.font", f);
        UIManager.put("ComboBox.font", f);
        UIManager.put("ComboBox.focus", VP_TITLED_BORDER_COLOR);
        
        UIManager.put("Table.font", f);
        UIManager.put("Table.focus", VP_TITLED_BORDER_COLOR);
        
        UIManager.put("Tree.hash", VP_LIST_SELECTION_COLOR);

        UIManager.put("TitledBorder.font", f);

        UIManager.put("ToolTip.font", f);
        UIManager.put("ToolTip.background", VP_TEXT_SELECTION_BACK_COLOR);
        UIManager.put("TextPane.font", f);
        UIManager.put("EditorPane.font", f);
        UIManager.put("FormattedTextField.font", f);
        UIManager.put("List.font", f);
        
        UIManager.put("ToolTip.border", BorderFactory
                .createLineBorder(VP_TITLED_BORDER_COLOR));

        UIManager.put("TextField.font", f);
        UIManager.put("TextArea.font", f);

        UIManager.put("MenuItem.font", f);
        UIManager.put("Menu.font", f);

        UIManager.put("PopupMenu.border", BorderFactory
                .createLineBorder(VP_TITLED_BORDER_COLOR));
        
        // padding inside the button
        UIManager.put("Button.margin", new InsetsUIResource(1, 4, 1, 4));
        
        // Button, toggle button and tabbed pane delegates are named by class string. UIManager
        // loads these classes by name when such components are created, so they must be on the
        // classpath, and both button kinds share one delegate class.
        UIManager.getDefaults().put("ButtonUI", "com.zalrorel.viperclients.common.plaf.MyButtonUI");
        UIManager.getDefaults().put("ToggleButtonUI", "com.zalrorel.viperclients.common.plaf.MyButtonUI");
        
        UIManager.getDefaults().put("TabbedPaneUI", "com.zalrorel.viperclients.common.plaf.MyTabbedPaneUI");
        
    }

    /**
     * The private constructor blocks instances; the class exists only to run its static block.
     */
    private UiTheme() {
    }

    // the theme is applied once, when the class is loaded
    public static void init() {
    }
}
