package com.zalrorel.viperclients.common;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Sends the java.util.logging output of a logger prefix (and so the slf4j output of the program)
 * to a dated file Log-yyMMdd-n.txt in a log folder. Today's file is appended to; n only grows when
 * another running instance holds the file.
 */
public final class LogConfigurator {

    /** Held here because the logging framework keeps loggers only weakly, with their level. */
    private static Logger logger;
    private static FileHandler fileHandler;
    private static String handlerFolder;

    private LogConfigurator() {
    }

    /**
     * Sets the level of the prefix logger and logs it into folder. A null, empty or missing
     * folder means no log file. Called again, the latest folder replaces the earlier one; the
     * same folder keeps its file.
     */
    public static synchronized void configureLogging(String loggerPrefix, String folder, Level level) {
        Logger prefixLogger = Logger.getLogger(loggerPrefix);
        prefixLogger.setLevel(level);
        if (prefixLogger == logger && folder != null && folder.equals(handlerFolder)) {
            fileHandler.setLevel(level);
            return;
        }
        if (fileHandler != null) {
            logger.removeHandler(fileHandler);
            fileHandler.close();
            fileHandler = null;
            handlerFolder = null;
        }
        logger = prefixLogger;
        if (folder == null || folder.isEmpty() || !new File(folder).isDirectory()) {
            return;
        }
        String date = new SimpleDateFormat("yyMMdd", Locale.ENGLISH).format(new Date());
        try {
            fileHandler = new FileHandler(new File(folder, "Log-" + date + "-%u.txt").getPath(), true);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Can not start file log in " + folder, e);
            return;
        }
        fileHandler.setFormatter(new SimpleFormatter());
        fileHandler.setLevel(level);
        logger.addHandler(fileHandler);
        handlerFolder = folder;
    }
}
