package com.app.log;

import com.v2.util.TextUtils;

import java.io.PrintStream;

public final class ConsoleLogger extends AbstractLogger {
    private static final ConsoleLogger INSTANCE = new ConsoleLogger();

    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;

    private ConsoleLogger() {
        System.setOut(new PrintStream(new Log.OutputStreamLogger()));
        System.setErr(new PrintStream(new Log.OutputStreamLogger()));
    }

    public static Logger getInstance() {
        return INSTANCE;
    }

    public static void restoreStreams() {
        System.setOut(INSTANCE.stdout);
        System.setErr(INSTANCE.stderr);
    }

    public void info(Object... message) {
        stdout.println(TextUtils.stringify(message));
    }

    public void critical(Object... message) {
        super.critical(message);
        stdout.print('\u0007');
    }
}
