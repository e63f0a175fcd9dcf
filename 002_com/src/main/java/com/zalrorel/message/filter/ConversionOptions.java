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
    private final HashMap<String, Boolean> flags;
    private final HashMap<String, String> firstValues;
    private final HashMap<String, String> secondValues;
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
        flags = new HashMap();
        firstValues = new HashMap();
        secondValues = new HashMap();
    }

    public void setGatewayRemoved(boolean b) {
        gatewayRemoved = b;
    }

    public boolean isGatewayRemoved() {
        return gatewayRemoved;
    }

    public void setFlag(String format, boolean flag) {
        flags.put(format, flag);
    }

    public void setFirstValue(String format, String value) {
        firstValues.put(format, value);
    }

    public void setSecondValue(String format, String value) {
        secondValues.put(format, value);
    }

    public boolean isFlag(String format) {
        // setFlag must have been called for this format first. Otherwise unboxing the null result
        // throws NullPointerException.
        return flags.get(format).booleanValue();
    }

    public String getFirstValue(String format) {
        return firstValues.get(format);
    }

    public String getSecondValue(String format) {
        return secondValues.get(format);
    }

    /**
     * A new array of {first value, second value}; either element may be null.
     */
    public String[] getValues(String format) {
        String[] ary = new String[2];
        ary[0] = firstValues.get(format);
        ary[1] = secondValues.get(format);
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
