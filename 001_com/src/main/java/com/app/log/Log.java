/*
 * Routes static log calls through one instance to the Logger list registered for a tag. The tag is
 * the calling thread's tag, or else the shared default tag, and the console logger is used when
 * that list is missing or empty. Each message gets an [hh:mm:ss] timestamp as its first part, and
 * a failing listener is reported to the console instead. OutputStreamLogger turns stream writes
 * into info calls, so ConsoleLogger can redirect System.out and System.err here while it prints
 * through the original streams.
 */
package com.app.log;

import com.v2.util.FileUtils;
import com.v2.util.IdGenerator;
import com.v2.util.OperatingSystem;
import com.v2.util.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entry-point for logging events.
 * <br/><br/>
 * To use it, just write <font color='purple'>Log.error("Not enough money ", account.balance, "anything we can do?");</font>.
 * A string  will be created by concatenating all the parameters, if necessary.
 * <br/> <font color='red'>Do not build the string yourself using '+'
 * operator!!!!!!!!</font>;
 *
 */
public class Log {

    // -------------------------------------------------- enumerations of types

    private static final String RESOURCE_PROPERTY = "com.v2.debug.resource";
    private static final String FOLDER_PROPERTY = "com.v2.debug.folder";

    /**
     * Resource logging is disabled only when the property equals false, ignoring case; an unset
     * property or any other value keeps it on.
     */
    private static final boolean resourceLogEnabled = !"false".equals(System.getProperty(RESOURCE_PROPERTY, "true").toLowerCase());

    private enum Type {
        INFO, ERROR, UNEXPECTED, CRITICAL;

        public static Type fromName(final String name) {
            return Enum.valueOf(Type.class, name);
        }
    }

    // ---------------------------------------------------------------- instance

    private static final Log INSTANCE = new Log();

    /**
     * Guarded by synchronizing on the map itself. The lists are CopyOnWriteArrayList, so publish
     * can iterate one outside the lock while others register or remove. A null tag is a valid key,
     * used when neither a thread tag nor a default tag is set.
     */
    private final Map<String, List<Logger>> listenersByTag = new HashMap<String, List<Logger>>();
    /**
     * Inheritable, so threads started after setThreadTag carry the parent's tag.
     */
    private final ThreadLocal<String> threadTag = new InheritableThreadLocal<String>();
    private volatile String defaultTag;


    // ------------------------------------------------------------- constructor

    private Log() {
    }

    private static void dispatch(final Type type, final Object... args) {
        INSTANCE.publish(type, args);
    }

    /**
     * Only the map lookup is locked. The list is iterated afterwards over a snapshot, so a logger
     * removed mid-loop may still get this message.
     */
    protected void publish(final Type type, final Object... args) {
        String tag = threadTag.get();
        if (tag == null) {
            tag = defaultTag;
        }

        //all this synchronization to protect against *listener replacement* during notification >,<
        //the problem is with adding/removing listener during notification(while sending messages).
        //However READ incrementally modified lists (from CopyOnWriteArrayList) is ok.
        final List<Logger> list;
        synchronized (listenersByTag) {
            list = listenersByTag.get(tag);
        }

        // A tag whose listeners were all removed leaves an empty list behind, and that also routes
        // to the console.
        if (list == null || list.isEmpty()) {
            logToConsole(type, args);
        } else {
            for (Logger listener : list) {
                writeToLogger(type, listener, args);
            }
        }

    }

    private static String timestamp() {
        final Calendar cal = Calendar.getInstance();

        // Capacity 10 matches [hh:mm:ss] when each twoDigits field is two characters.
        return new StringBuilder(10)
                .append('[')
                .append(TextUtils.twoDigits(cal.get(Calendar.HOUR_OF_DAY))).append(':')
                .append(TextUtils.twoDigits(cal.get(Calendar.MINUTE))).append(':')
                .append(TextUtils.twoDigits(cal.get(Calendar.SECOND)))
                .append(']').toString();
    }

    private void writeToLogger(final Type type, final Logger listener, final Object... args) {
        try {
            switch (type) {
                case INFO:
                    // The timestamp and the whole args array are passed as two message parts, so
                    // args reaches the listener as one nested array element.
                    listener.info(timestamp(), args);
                    break;

                case ERROR:
                    listener.error(timestamp(), args);
                    break;

                case UNEXPECTED:
                    listener.unexpected(timestamp(), args);
                    break;

                case CRITICAL:
                    listener.critical(timestamp(), args);
                    break;
                default:
                    assert false : "Illegal message type:" + type;
            }
        } catch (Exception ex) {
            // A failing listener is reported once to the console. If the console logger itself
            // throws, the AssertionError stops a recursion that would otherwise never end.
            Logger fallback = ConsoleLogger.getInstance();
            if (fallback == listener) {
                throw new AssertionError(ex);
            } else {
                writeToLogger(Type.ERROR, fallback,
                        "Logger failed ", listener, " while writing message: ", args, " cause ", ex);
            }
        }

    }

    public static void logException(final Throwable t) {
        dispatch(Type.INFO, t);
    }

    /**
     * Same path as logException: the throwable itself is the single INFO message part.
     */
    public static void logExceptionTrace(final Throwable t) {
        dispatch(Type.INFO, t);
    }

    public static void logCriticalException(final Throwable t) {
        // Two separate dispatches: the message goes out as CRITICAL, then the throwable goes out
        // as INFO.
        dispatch(Type.CRITICAL, t.getMessage());
        dispatch(Type.INFO, t);
    }

    /**
     * The most common method.
     *
     * @param message things to be logged.
     */
    public static void info(final Object... message) {
        dispatch(Type.INFO, message);
    }

    /**
     * Called when something unexpected happened, but it is probably
     * recoverable.
     *
     * @param message what unexpected event HAS happened.
     */
    public static void unexpected(final Object... message) {
        dispatch(Type.UNEXPECTED, message);
    }

    /**
     * To be used ONLY when an unrecoverable error occurs.
     *
     * @param message all the things we want to say.
     */
    public static void error(final Object... message) {
        dispatch(Type.ERROR, message);
    }

    /**
     * Execution may not continue.
     *
     * @param message all the things we want to say.
     */
    public static void critical(final Object... message) {
        dispatch(Type.CRITICAL, message);
    }

    /**
     * Called directly by writeResourceLog, and by publish when no listener exists; INFO and any
     * other type use plain info.
     */
    private static void logToConsole(final Type type, final Object... args) {
        final Logger console = ConsoleLogger.getInstance();

        switch (type) {
            case ERROR:
                console.error(timestamp(), args);
                break;

            case UNEXPECTED:
                console.unexpected(timestamp(), args);
                break;

            case CRITICAL:
                console.critical(timestamp(), args);
                break;

            case INFO:
            default:
                console.info(timestamp(), args);
                break;
        }
    }

    public static void addListener(final Logger listener, final String tag) {
        // No uniqueness check, so a logger added twice under a tag receives each message twice.
        INSTANCE.registerListener(listener, tag, false);
    }

    public static void addListenerUnique(final Logger listener, final String tag, final boolean uniqueness) {
        INSTANCE.registerListener(listener, tag, uniqueness);
    }

    public static void removeListener(final Logger listener, final String tag) {
        INSTANCE.unregisterListener(listener, tag);
    }

    /**
     * Removes one occurrence, per List.remove, and keeps the list in the map even when it becomes
     * empty; an unknown tag is ignored.
     */
    protected void unregisterListener(final Logger listener, final String tag) {
        synchronized (listenersByTag) {
            final List<Logger> list = listenersByTag.get(tag);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    protected void registerListener(final Logger listener, final String tag, final boolean uniqueness) {
        synchronized (listenersByTag) {
            List<Logger> list = listenersByTag.get(tag);
            if (list == null) {
                list = new CopyOnWriteArrayList<Logger>();
                listenersByTag.put(tag, list);
            }
            if (!uniqueness || !list.contains(listener)) {
                list.add(listener);
            }
        }


    }

    public static void setThreadTag(final String tag) {
        // Affects the calling thread and threads it starts later; existing threads keep their own
        // tag.
        INSTANCE.threadTag.set(tag);
    }

    /**
     * Initializes the logging
     *
     * @param tag tag name.
     */
    public static void initTag(final String tag) {
        // Registers the console first, then a per-day file logger under the log folder's UnitLogs
        // directory, named from the tag and IdGenerator.dateUuid. Uniqueness stops repeated calls
        // from adding the console twice.
        addListenerUnique(ConsoleLogger.getInstance(), tag, true);
        addListenerUnique(FileLogger.forFolder(new File(getLogFolder(), "UnitLogs"), tag + "-" + IdGenerator.dateUuid() + ".log"), tag, true);
        setThreadTag(tag);
    }

    public static void setDefaultTag(final String tag) {
        INSTANCE.defaultTag = tag;
    }

    /**
     * Read on each call, so setting the folder property later changes where later logs go; the
     * default is under OperatingSystem.TEMP_DIR.
     */
    public static File getLogFolder() {
        //default is temp
        return new File(System.getProperty(FOLDER_PROPERTY, OperatingSystem.TEMP_DIR + "/Viper/"));
    }

    // ------------------------------------------------------------- resource specific

    public static synchronized void writeResourceLog(final String name, final Set<String> logRecord) {
        // The method is synchronized on Log.class, so concurrent calls append whole records. Each
        // call opens the file, appends one line built from Set.toString, and closes it.
        if (resourceLogEnabled) {
            final File folder = new File(new File(getLogFolder(), "ResourceLogs"), TextUtils.currentDate());
            if (!FileUtils.createDirectory(folder)) {
                System.out.println(" xxxxx Cannot create folder " + folder + ".You should not continue! xxxxx");
            }

            final File log = new File(folder, name + ".log");

            try {
                FileWriter writer = new FileWriter(log, true);
                try {
                    writer.write(logRecord + "\n");
                    writer.flush();
                } finally {
                    writer.close();
                }
            } catch (IOException e) {
                // Goes straight to the console rather than through dispatch, whatever listeners
                // the tag has.
                logToConsole(Type.ERROR, "Cannot write resource log ", log, " cause ", e);
            }
        }
    }

    /**
     * Turns each write into a Log.info call, decoding bytes with the platform default charset. A
     * write that is exactly the line separator is dropped, so a separate line-break write does not
     * become an empty entry.
     */
    static final class OutputStreamLogger extends OutputStream {
        private final String lineSeparator = System.getProperty("line.separator");

        public OutputStreamLogger() {
        }

        public void write(final byte[] b, final int off, final int len) {
            logLine(new String(b, off, len));
        }

        public void write(final byte[] message) {
            logLine(new String(message));
        }

        public void write(final int b) {
            //if char is not a new-line
            if ((char) b != '\n') {
                // Single-byte writes log one entry per character, with each byte cast straight to
                // a char.
                Log.info(new String(new char[]{(char) b}));
            }
        }

        private void logLine(final String line) {
            if (!line.equals(lineSeparator)) {
                Log.info(line);
            }
        }
    }

}
