/*
 * Orders a collection of files by last-modification time, oldest first. Each file is wrapped
 * together with its timestamp, which is read once when the wrapper is built, so the sort compares
 * cached values instead of asking the file system on every comparison.
 */
package com.zalrorel.message.files;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

public class FileSorter {

  private FileSorter() {
  }

  private static class FileEntry implements Comparable {
    private final File file;
    private final long lastModified;

    public FileEntry(File f) {
      this.file = f;
      this.lastModified = f.lastModified();
    }

    public int compareModified(FileEntry fe) {
      return Long.compare(this.lastModified, fe.lastModified);
    }

    public File getFile() {
      return file;
    }

    @Override
    public int compareTo(Object o) {
      return compareModified((FileEntry)o);
    }
  }

  public static File[] sortByModified(Collection<File>files) {
    // A null collection gives an empty array, never null.
    if (files == null) {
      return new File[0];
    }

    FileEntry[] res = new FileEntry[files.size()];
    int i = 0;
    for (File f : files) {
      res[i++] = new FileEntry(f);
    }

    Arrays.sort(res);

    File[] rc = new File[res.length];
    for (i = 0; i < rc.length; ++i) {
      rc[i] = res[i].getFile();
    }
    return rc;
  }
}
