/*
 * Holds the HTML printing flags together with the font and page settings, stored as properties
 * under the prefix html_printing_. The use HTML flag is handled before the inherited settings, and
 * a missing key reads as false.
 */
package com.zalrorel.message;

import java.util.Properties;

public class HtmlPrintSettings extends FontSettings {
    private boolean useHtml;
    private boolean onlyPreview;

    public HtmlPrintSettings() {
        prefix = "html_printing_";
    }

    public boolean getUseHtml() {
        return useHtml;
    }

    public void setUseHtml(boolean aUseHtml) {
        useHtml = aUseHtml;
    }

    public boolean getOnlyPreview() {
        return onlyPreview;
    }

    public void setOnlyPreview(boolean onlyPreview) {
        this.onlyPreview = onlyPreview;
    }

    @Override
    public void loadFrom(Properties env) {
        useHtml = Boolean.parseBoolean(env.getProperty(prefix + "useHtml"));
        super.loadFrom(env);
    }

    @Override
    public void saveTo(Properties env) {
        env.setProperty(prefix + "useHtml", String.valueOf(useHtml));
        super.saveTo(env);
    }

}
