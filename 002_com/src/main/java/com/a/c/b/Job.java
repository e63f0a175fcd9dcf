/*
 * A job that computes a result while reporting progress messages to a listener.
 */
package com.a.c.b;

import java.awt.print.PrinterException;

public interface Job<T> {
    public T call(ProgressListener listener) throws PrinterException;

    public interface ProgressListener {
        public void onMessage(String s);
    }
}
