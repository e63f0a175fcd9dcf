/*
 * Helpers for handling an input folder: checking that a file can be read and renamed before it is
 * used, finding or creating a temp directory, scanning a folder for documents, and copying files.
 * collectDocuments puts the files the filter accepts into a ScanResult. The files are sorted
 * oldest first by FileSorter, and the result also holds a count of files taken per directory. A
 * locked file or a subfolder with several documents is both logged and reported through the
 * application's Message singleton, and the caller then skips it.
 */
package com.zalrorel.message.files;

import com.zalrorel.message.Message;
import com.zalrorel.message.MessageMainFrame;
import com.zalrorel.message.filter.DocumentFilter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

  private static Logger logger = LoggerFactory.getLogger(FileUtils.class);

  /**
   * Returns true when the caller should skip the file. It checks read access by opening the file
   * and write access by renaming the file away and back. Any failure, including the exceptions
   * thrown inside the try, goes to the catch, which logs and reports the problem.
   */
  public static boolean skipLockedFile(File f, MessageMainFrame frame) {
    try {
      // Check read access
      new FileInputStream(f).close();

      // Check write access by renaming
      File f2 = new File(f.getParentFile(), f.getName() +  "");
      if (!f.renameTo(f2)) {
        throw new Exception("Can not modify.");
      }

      // Rename back
      if (!f2.renameTo(f)) {
        throw new Exception("Can not modify.");
      }

      return false;
    } catch (Exception e) {
      String msg = MessageFormatter.formatMessage("Skipping_file",f.getName());
      logger.warn("Skipping locked file '{}'", f);
      frame.logActivityError(msg);
      Message.getInstance().reportError("File " + f.getName() + " is locked. Skiping it");
      return true;
    }
  }

  public static File getTempDir(File templatesDirectory) {
    File tmpDir = new File(templatesDirectory, "temp");
    if (tmpDir.exists() && tmpDir.isDirectory()) {
      return tmpDir;
    }

    // mkdir also fails when a plain file named temp already exists, so null is returned in that
    // case as well.
    if (tmpDir.mkdir()) {
      return tmpDir;
    }

    return null;
  }

  /**
   * Example with valid set: inDir holds 2 accepted files, subfolder A holds 1 and subfolder B
   * holds 3. counts becomes {inDir: 2, A: 1}, three files are returned, and B is reported as an
   * error.
   */
  public static ScanResult collectDocuments(File inDir, boolean valid, final DocumentFilter fileFilter) {
    ScanResult result = new ScanResult();

    ArrayList<File> scannedFiles = new ArrayList<File>();
    // listFiles returns null when inDir is not a readable directory; the result is then an empty
    // scan.
    File[] files = inDir.listFiles(fileFilter);
    if (files != null && files.length > 0) {
      scannedFiles.addAll(Arrays.asList(files));
      result.counts.put(inDir.getAbsolutePath(), files.length);
    }

    if (valid) {
      File[] subDirs = inDir.listFiles(new FileFilter() {
        @Override
        public boolean accept(File file) {
          if (file.isDirectory()) {
            return true;
          }
          return false;
        }
      });
      if (subDirs != null && subDirs.length > 0) {
        for (File subDir : subDirs) {
          File[] inputFiles = subDir.listFiles(fileFilter);
          if (inputFiles != null && inputFiles.length > 0) {
            // A subfolder must hold exactly one document. One with none is passed over silently,
            // and one with several is reported and contributes nothing.
            if (inputFiles.length > 1) {
              logger.error("Subfolder {} has more then one documents to be sent. Skiping it.", subDir);
              String msg = MessageFormatter.formatMessage("Subfolder_has_multiple_docs", subDir.getAbsolutePath());
              Message.getInstance().frame.logActivityError(msg);
              Message.getInstance().reportError(msg);
            } else {
              result.counts.put(subDir.getAbsolutePath(), inputFiles.length);
              scannedFiles.add(inputFiles[0]);
            }
          }
        }
      }
    }

    result.files = FileSorter.sortByModified(scannedFiles);
    return result;
  }

  public static void copyFile(File src, File dest) throws IOException {
    // An existing destination is overwritten.
    Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
