/*
 * Work run behind a progress dialog, reporting text through a Logger.
 */
package com.v2.ui.progress;

public interface ProgressTask<T> {
    T run(Logger logger) throws Exception;


    interface Logger {
        void log(String message);
    }
}
