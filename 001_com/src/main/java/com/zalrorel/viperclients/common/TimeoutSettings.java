/*
 * Holds the connect and read timeouts and moves them to and from a Properties object under the
 * keys connectTimeout and readTimeout.
 */
package com.zalrorel.viperclients.common;

import java.util.Properties;

public class TimeoutSettings {
    private int connectTimeout = 0;
    private int readTimeout = 0;

    /**
     * Loads settings from properties.
     */
    public void load(Properties properties) {
        try {
            // A missing key reads as 0, and a non-number falls back to 0 in the catch. Parsed
            // values are clamped to 0..300000, so -5 becomes 0 and 999999 becomes 300000.
            connectTimeout = Integer.parseInt(properties.getProperty("connectTimeout", "0"));
            if (connectTimeout < 0) {
                connectTimeout = 0;
            } else if (connectTimeout > 300000) {
                connectTimeout = 300000;
            }
        } catch (Exception ex) {
            connectTimeout = 0;
        }
        try {
            readTimeout = Integer.parseInt(properties.getProperty("readTimeout", "0"));
            if (readTimeout < 0) {
                readTimeout = 0;
            } else if (readTimeout > 300000) {
                readTimeout = 300000;
            }
        } catch(Exception ex) {
            readTimeout = 0;
        }
    }

    /**
     * Saves settings to properties.
     */
    public void save(Properties properties) {
        properties.setProperty("connectTimeout", String.valueOf(connectTimeout));
        properties.setProperty("readTimeout", String.valueOf(readTimeout));
    }
    
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Setters store the value as given, without the clamping that load applies, and save writes it
     * unchanged.
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
