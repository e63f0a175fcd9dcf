/*
 * Maps error, unexpected and critical onto the subclass's info method, with a marker string such
 * as ERROR: as the first message part.
 */
package com.app.log;

public abstract class AbstractLogger implements Logger {

    /**
     * {@inheritDoc}
     */
    public void error(Object... message) {
        info("ERROR:", message);
    }

    /**
     * {@inheritDoc}
     */
    public void unexpected(Object... message) {
        info("UNEXPECTED:", message);
    }

    /**
     * {@inheritDoc}
     */
    public void critical(Object... message) {
        info("CRITICAL:", message);
    }
}
