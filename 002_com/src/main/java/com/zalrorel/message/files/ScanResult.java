/*
 * Result of a folder scan: the files found, and the count taken from each directory path.
 */
package com.zalrorel.message.files;

import java.io.File;
import java.util.HashMap;

public class ScanResult {

  public HashMap<String, Integer> counts;
  public File[] files;

  public ScanResult() {
    counts = new HashMap<String, Integer>();
  }
}
