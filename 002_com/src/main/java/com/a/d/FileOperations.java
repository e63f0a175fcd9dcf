/*
 * Deletes, creates and moves files and directories through java.nio.file. Each failing filesystem
 * call is retried up to MAX_RETRIES times with a RETRY_DELAY_MS pause, both inherited from
 * StreamUtils. deleteContents walks a tree bottom-up, deleting files and then each emptied
 * subdirectory, and deleteAll also removes the top directory itself. moveDirectory first tries a
 * single move. When that fails, it rebuilds the tree at the target by recursing into
 * subdirectories and moving files one by one, then removes the emptied source.
 */
package com.a.d;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import com.app.log.Log;

public final class FileOperations extends StreamUtils {

    private FileOperations() {
    }

    public static void writeFile(byte[] content, Path file) throws IOException {
        if (content == null) {
            throw new NullPointerException("Null content for file " + file);
        }
        // Files.write creates or truncates the file; the size check afterwards only logs a
        // mismatch and does not throw.
        Files.write(file, content);
        if (Files.size(file) != content.length) {
            Log.error("Incorrect file size " + file);
        }
    }

    public static void deleteContents(final Path directory) throws IOException {
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                deleteWithRetry(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException ex) throws IOException {
                // A failure while listing this directory's entries is rethrown, which aborts the
                // whole walk.
                if (ex != null) {
                    throw ex;
                }
                // postVisitDirectory runs only after all children, so reaching the starting
                // directory means everything below it is gone; the walk stops here without
                // deleting it.
                if (Files.isSameFile(dir, directory)) {
                    // don't delete the top directory we started in
                    return FileVisitResult.TERMINATE;
                }

                deleteWithRetry(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static void deleteWithRetry(Path path) throws IOException {
        // Attempts are counted from 1, so at most MAX_RETRIES (100) attempts are made with 99
        // pauses of 300 ms between them, just under 30 seconds, before the last exception is
        // rethrown.
        for (int i = 1;; i++) {
            try {
                // deleteIfExists treats a path that is already gone as success, so a concurrent
                // delete does not trigger retries.
                Files.deleteIfExists(path);
                return;
            } catch (IOException ioe) {
                if (i >= MAX_RETRIES) {
                    throw ioe;
                }
                try {
                    // An interrupt only cuts this pause short; the interrupt flag is cleared and
                    // the loop goes on with the next attempt.
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException ex) {
                    //we're ok
                }
            }
        }
    }

    /**
     * delete a file or a directory and all of it contents, recursively.
     *
     * @param toDelete
     * @throws java.io.IOException
     */
    public static void deleteAll(Path toDelete) throws IOException {
        // The contents go first because Files.delete refuses a directory that is not empty.
        deleteContents(toDelete);
        deleteWithRetry(toDelete);
    }

    /**
     * Creates the directories, retrying on failure
     *
     * @param path
     * @throws IOException
     */
    public static void createDirectoriesWithRetry(Path path) throws IOException {
        for (int i = 1;; i++) {
            try {
                Files.createDirectories(path);
                return;
            } catch (IOException ioe) {
                if (i >= MAX_RETRIES) {
                    // The reported duration is the delay times the attempt count, 300 × 100 =
                    // 30000 ms.
                    Log.error("Cannot create folder", path, "after more than",
                            MAX_RETRIES, "attempts in more than", RETRY_DELAY_MS * MAX_RETRIES, "milliseconds.", ioe);
                    throw ioe;
                }
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException ex) {
                    //we're ok
                }
            }
        }
    }

    public static void moveFileWithRetry(Path source, Path target) throws IOException {
        // Directories are rejected up front; moveDirectory calls this only for entries that are
        // not directories.
        if (!Files.isRegularFile(source)) {
            throw new IOException(source + " is not a regular file");
        }
        //we assume target does not exist
        for (int i = 1;; i++) {
            try {
                // Without copy options Files.move fails when the target already exists, and that
                // failure is retried like any other.
                Files.move(source, target);
                return;
            } catch (IOException ioe) {
                if (i >= MAX_RETRIES) {
                    throw ioe;
                }
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException ex) {
                    //we're ok
                }
            }
        }
    }

    /**
     * Moves a directory. Assume destination directory does not exist and will
     * create empty, then move all files and subdirectories from current directory
     *
     * @param src
     * @param target
     * @throws IOException
     */
    public static void moveDirectory(Path src, Path target) throws IOException {
        if (!Files.isDirectory(src)) {
            throw new IOException(src + " is not a directory");
        }
        Path targetParent = target.getParent();
        // Missing parent directories of the target are created first so the move has a place to
        // land.
        if (null != targetParent && !Files.exists(targetParent)) {
            createDirectoriesWithRetry(targetParent);
        }
        try {
            // A direct move is tried first; Files.move can fail here, for example for a non-empty
            // directory across different file stores.
            Files.move(src, target);
        } catch (IOException ioex) {
            // fall back to moving the files one by one
            createDirectoriesWithRetry(target);
            // The target directory has just been created, and each entry is moved under the same
            // file name, recursing into subdirectories.
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(src)) {
                for (Path toMove : ds) {
                    Path moved = target.resolve(toMove.getFileName());
                    if (Files.isDirectory(toMove)) {
                        moveDirectory(toMove, moved);
                    } else {
                        moveFileWithRetry(toMove, moved);
                    }
                }
            }
            // At this point every entry has been moved out, so the now-empty source directory can
            // be deleted.
            deleteWithRetry(src);
        }
    }
}
