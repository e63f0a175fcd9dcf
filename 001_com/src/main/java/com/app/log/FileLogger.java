package com.app.log;

import com.v2.util.FileNameUtils;
import com.v2.util.FileUtils;
import com.v2.util.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Writes log messages to a file on disk.
 *
 */
public class FileLogger extends AbstractLogger {
    /**
     * Buffer cap in characters: 1024 * 100 = 102400.
     */
    private static final int MAX_BUFFER_SIZE = 1024 * 100;

    /**
     * One logger per absolute path, so every caller for a file shares its writer, lock and buffer.
     */
    @SuppressWarnings({"StaticCollection"})
    private static final Map<String, FileLogger> instances = new HashMap<String, FileLogger>();

    // ------------------------------------------------------- factory methods

    /**
     * Factory method that creates a FileLogger for a given file.
     * If the file exists this <b>must</b> be a file and it must be <b>writable</b>.
     *
     * @param file The log file.
     *
     * @return A FileLogger for the parameter file.
     */
    public static synchronized FileLogger forFile(final File file) {
        // A missing file is accepted. FileWriter creates it on the first open.
        if (file.exists()) {
            if (!file.isFile() || !file.canWrite()) {
                throw new IllegalArgumentException("Cannot access file " + file.getAbsolutePath());
            }
        }

        FileLogger result = instances.get(file.getAbsolutePath());
        // This path was registered by forFolder. A plain and a dated logger may never share a key.
        if (result instanceof DatedFileLogger) {
            throw new IllegalStateException();
        }

        if (null == result) {
            result = new FileLogger(file);
            instances.put(file.getAbsolutePath(), result);
        }

        return result;
    }

    /**
     * Factory method that creates a FileLogger for a given parent directory and a filename.
     *
     * @param directory The parent folder of the log file.
     * @param fileName  The name of the log file.
     *
     * @return A FileLogger for the parameter file.
     */
    public static synchronized FileLogger forFolder(final File directory, final String fileName) {
        if (!FileUtils.createDirectory(directory)) {
            throw new IllegalArgumentException("Cannot access folder " + directory.getAbsolutePath());
        }

        // The registry key uses the converted name, so repeated calls with the same folder and
        // name return the same logger.
        final String name = FileNameUtils.insertSeparator(fileName, '_');
        File logFile = new File(directory, name);

        FileLogger result = instances.get(logFile.getAbsolutePath());

        if (null == result) {
            // The dated logger writes inside dated subfolders of the directory, so the key is not
            // the path it writes to.
            result = new DatedFileLogger(directory, name);
            instances.put(logFile.getAbsolutePath(), result);
        } else if (!(result instanceof DatedFileLogger)) {
            throw new IllegalStateException();
        }

        return result;
    }

    // ------------------------------------------------------------ object state
    private final Semaphore lock = new Semaphore(1, true);
    protected FileWriter writer;
    private StringBuilder buffer = new StringBuilder();
    protected File file;

    protected FileLogger(final File file) {
        this.file = file;
    }

    /**
     * Logs a message to the log file.
     * If the message cannot be written it is buffered and written with the next message.
     *
     * @param message The message to log.
     */
    public final void info(final Object... message) {
        // Formatting happens before the lock, so slow stringification does not block other
        // threads.
        final String msg = TextUtils.stringify(message);

        // This runs outside the try, so endLog only releases a lock that was actually taken.
        beginLog();
        try {
            writeMessage(msg);
        } finally {
            endLog();
        }
    }

    protected void beginLog() {
        acquireLock();
    }

    protected void endLog() {
        releaseLock();
    }

    /**
     * A null writer means the file was never opened or the last open failed. A null file happens
     * when the dated folder could not be created.
     */
    protected void writeMessage(final String message) {
        if (null == writer) {
            if (file == null) {
                reportError("Nowhere to log this", message);
            } else {
                retryWrite(message);
            }
        } else if (!writeToFile(message)) {
            retryWrite(message);
        }
    }

    /**
     * The writer is reopened at most once per message. If it still fails, the message waits in the
     * buffer for the next successful write.
     */
    private void retryWrite(final String message) {
        writer = openWriter();
        if (null == writer) {
            bufferMessage(message);
        } else {
            if (!writeToFile(message)) {
                bufferMessage(message);
            }
        }
    }

    protected boolean writeToFile(final String message) {
        try {
            // Buffered messages are written first, so the file keeps them in their original order.
            if (buffer.length() > 0) {
                writer.write(buffer.toString());
                buffer = new StringBuilder();
            }

            // A null message, as passed by close, only flushes the buffer.
            if (null != message) {
                writer.write(message);
                writer.write('\n');
            }

            writer.flush();
        } catch (IOException ex) {
            reportError("Logging failed:(", message, ")", ex.getMessage());
            //report the failure in the buffer only once, when buffering begins
            if (buffer.length() == 0) {
                final StringBuilder b = new StringBuilder("[").append(new Date()).append("]").append("Logging failed(begin buffering):");

                b.append(ex.getMessage()).append("\n");
                buffer.append(b);
            }
            return false;

        }
        return true;
    }

    private void bufferMessage(final String message) {
        // The check comes before the append, so the buffer can pass the cap by one message. After
        // that, messages are dropped and reported to the console.
        if (buffer.length() < MAX_BUFFER_SIZE) {
            buffer.append(message).append('\n');
        } else {
            reportError("Buffer full, message dumped:", message);
        }
    }

    protected void reportError(final Object... args) {
        // Failures go to the console rather than this file, which would fail again.
        ConsoleLogger.getInstance().error(args);
    }

    private void acquireLock() {
        // Uninterruptible, so an interrupted thread still logs instead of failing to get the lock.
        lock.acquireUninterruptibly();
    }

    private void releaseLock() {
        lock.release();
    }

    /**
     * Buffered messages get one last write attempt before the writer closes.
     */
    public void close() {
        try {
            if (null != writer) {
                try {
                    writeToFile(null);
                } finally {
                    writer.close();
                }
            }
        } catch (IOException ex) {
            reportError((Object) ex);
        }
    }

    /**
     * The old writer is closed first so handles do not pile up across retries.
     */
    protected FileWriter openWriter() {
        try {
            if (null != writer) {
                writer.close();
            }
        } catch (IOException ex) {
            reportError((Object) ex);
        }

        try {
            // Append mode keeps earlier content and the content of other logger instances.
            writer = new FileWriter(file, true);
        } catch (IOException ex) {
            reportError((Object) ex);
            writer = null;

        }

        // The result is null when opening failed. The next message then retries.
        return writer;
    }
}
