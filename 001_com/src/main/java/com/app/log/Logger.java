/*
 * Contract for log sinks: four severity methods taking variadic message parts.
 */
package com.app.log;

public interface Logger {

    void info(Object... message);

    void error(Object... message);

    void unexpected(Object... message);

    void critical(Object... message);
}
