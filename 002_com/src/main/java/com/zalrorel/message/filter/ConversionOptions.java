package com.zalrorel.message.filter;

import java.util.HashMap;

/**
 * A named collection of related options used for name based filtering, kept per conversion format.
 * These options consist of:
 * <ul>
 * <li>a flag per format indicating whether that format is active</li>
 * <li>a pair of string values per format (identifier and suffix)</li>
 * </ul>
 */
public class ConversionOptions {

    private final String name;
    /**
     * All three maps are keyed by format name. A getter for a format that was never set returns
     * null.
     */
    private final HashMap<String, Boolean> activeFlags;
    private final HashMap<String, String> prefixes;
    private final HashMap<String, String> suffixes;
    /**
     * One state for all formats: true when the gateway was removed (stored as gwRemoved); false
     * until setGatewayRemoved is called.
     */
    private boolean gatewayRemoved;

    /**
     * Create a new ConversionOptions instance.
     */
    public ConversionOptions(String name) {
        this.name = name;
        activeFlags = new HashMap();
        prefixes = new HashMap();
        suffixes = new HashMap();
    }

    public void setGatewayRemoved(boolean b) {
        gatewayRemoved = b;
    }

    public boolean isGatewayRemoved() {
        return gatewayRemoved;
    }

    public void setActive(String format, boolean active) {
        activeFlags.put(format, active);
    }

    public void setPrefix(String format, String value) {
        prefixes.put(format, value);
    }

    public void setSuffix(String format, String value) {
        suffixes.put(format, value);
    }

    public boolean isActive(String format) {
        // setActive must have been called for this format first. Otherwise unboxing the null result
        // throws NullPointerException.
        return activeFlags.get(format).booleanValue();
    }

    public String getPrefix(String format) {
        return prefixes.get(format);
    }

    public String getSuffix(String format) {
        return suffixes.get(format);
    }

    /**
     * A new array of {prefix, suffix}; either element may be null.
     */
    public String[] getValues(String format) {
        String[] ary = new String[2];
        ary[0] = prefixes.get(format);
        ary[1] = suffixes.get(format);
        return ary;
    }

    /**
     * Get the filter name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }
}
