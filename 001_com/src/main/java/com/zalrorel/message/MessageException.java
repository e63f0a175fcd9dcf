/*
 * Checked exception whose package-private constructors let only this package create it, with a
 * reason, a cause or both.
 */
package com.zalrorel.message;

public class MessageException extends Exception
{

    MessageException(String reason)
    {
        super(reason);
    }

    MessageException(String reason, Throwable tr)
    {
        super(reason, tr);
    }

    MessageException(Throwable tr)
    {
        super(tr);
    }
}
