/*
 * Keeps one log file per day under a root folder. Each write first takes the inherited semaphore,
 * then checks the current date. On a new day, or when there is no file yet, it opens
 * rootFolder/<date>/fileName for appending.
 */
package com.app.log;

import com.v2.util.FileUtils;
import com.v2.util.TextUtils;

import java.io.File;

/**
 * A FileLogger that writes its log file into a dated subfolder of a root folder.
 *
 */
class DatedFileLogger extends FileLogger {
    private final File rootFolder;
    private final String fileName;
    private String currentFolder;

    DatedFileLogger(final File rootFolder, final String fileName) {
        // Starts with no file, so the acquireLock call below always takes the folder-creation path
        // on construction.
        super(null);
        this.rootFolder = rootFolder;
        this.fileName = fileName;
        acquireLock();

    }

    private void acquireLock() {
        final String day = TextUtils.currentDate();

        if (!day.equals(currentFolder) || null == file) {
            final File dateFolder = new File(rootFolder, day);

            //create new folder
            if (FileUtils.createDirectory(dateFolder)) {
                file = new File(dateFolder, fileName);
                openWriter();
                currentFolder = day;
            } else if (null == file) {
                reportError("Cannot create log file  ", fileName, " into ", dateFolder.getAbsolutePath());
                currentFolder = day;//error once per day
            } else if (!file.exists()) {
                //the current log file no longer exists
            } else if (!FileUtils.createDirectory(dateFolder)) {
                currentFolder = day;
            } else {
                file = new File(dateFolder, fileName);
                openWriter();
                currentFolder = day;
            }

        }
    }

    @Override
    protected void beginLog() {
        super.beginLog();
        // Runs after super.beginLog, so the date check and any writer swap happen while the
        // semaphore is held.
        acquireLock();
    }
}
