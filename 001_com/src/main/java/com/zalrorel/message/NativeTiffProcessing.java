/*
 * Tries once, at class initialization, to load a native library and records success in loaded.
 * applyCompanyPaper passes file paths to the native method and checks whether the returned text
 * names an existing file. It returns that file, or else throws an IOException carrying the
 * returned text.
 */
package com.zalrorel.message;

import java.io.File;
import java.io.IOException;

public class NativeTiffProcessing {
  /**
   * Written only by the static initializer and read through isLoaded.
   */
  private static boolean loaded = false;

  static {
    try {
      System.loadLibrary("applypaper");
      loaded = true;
    } catch (Throwable t) {
      System.err.println("Could not load applypaper library. Fall back to JAI api.");
    }
  }

  public static boolean isLoaded() {
    return loaded;
  }

  public static File applyCompanyPaper(File tiff, String paperPath, String outputPrefix,
                                       int dpi) throws IOException {
    // the native call returns the output path, or an error message when no file was produced
    String res = applyCompanyPaper2(tiff.getAbsolutePath(), paperPath, outputPrefix, dpi);
    if (new File(res).exists())
      return new File(res);
    else
      throw new IOException(res);
  }

  /**
   * Linked to the native library; if loading failed, calling it throws UnsatisfiedLinkError.
   */
  public static native String applyCompanyPaper2(String tiff, String paperPath,
                                                 String outputPrefix, int dpi);
}
