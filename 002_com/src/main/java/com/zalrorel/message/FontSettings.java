/*
 * Adds a font name and size to the page setup settings and reads and writes them as properties
 * under the subclass's prefix before handing the rest to PageSetup.
 */
package com.zalrorel.message;

import com.zalrorel.viperclients.common.PageSetup;

import java.util.Properties;

public abstract class FontSettings extends PageSetup {
    private String font;
    private int fontSize = 0;

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public void loadFrom(Properties env) {
        font = env.getProperty(prefix + "font");
        try {
            // A missing key becomes the string "null", so a missing or non-numeric size falls back
            // to 7.
            fontSize = Integer.parseInt("" + env.getProperty(prefix + "fontSize"));
        } catch (Exception ex) {
            fontSize = 7;
        }
        super.loadFrom(env);
    }

    @Override
    public void saveTo(Properties env) {
        if (font != null) {
            env.setProperty(prefix + "font", font);
        }
        env.setProperty(prefix + "fontSize", "" + fontSize);
        super.saveTo(env);
    }

}
