/*
 * Wraps a native library that applies a background paper image to a TIFF file. Loading happens
 * once at class initialisation, and isLoaded reports whether it worked. applyCompanyPaperToFile
 * passes the input's absolute path and the other arguments to the native call. It returns the
 * result as a File only if that path exists, and otherwise rethrows the failure unchecked.
 */
package com.zalrorel.message;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeTiffProcessing {
    private static boolean loaded = false;
    private static Logger log = LoggerFactory.getLogger(NativeTiffProcessing.class);

    static {
        // Any Throwable, including a missing library, is caught, so the class still initialises
        // with loaded left false.
        try {
            System.loadLibrary("applypaper");
            loaded = true;
        } catch (Throwable e) {
            log.error("Could not load applypaper library. Fall back to JAI api.", e);
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static File applyCompanyPaperToFile(File inputFile,
                                               String pathToBackground, String cachePath, int missingResultsTrigger) {
        try {
            String ret = applyCompanyPaper2(inputFile.getAbsolutePath(),
                    pathToBackground, cachePath, missingResultsTrigger);
            // The native result is either an existing output path or, when no such file exists,
            // text used as the IOException message.
            if (new File(ret).exists()) {
                return new File(ret);
            } else {
                throw new IOException(ret);
            }
        } catch (Throwable e) {
            // Rethrows anything, including the IOException above or an UnsatisfiedLinkError when
            // the library is not loaded, without a throws clause.
            throw sneakyThrow(e);
        }
    }

    public static native String applyCompanyPaper2(String customerName,
                                                   String file, String pathToBackground, int missingResultsTrigger);

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast is erased at runtime and performs no check, so the original throwable is thrown
        // unchanged.
        throw (T) throwable;
    }

}
