/*
 * Holds one folder scan's result: matched files and per-folder match counts.
 */
package com.zalrorel.message.util;

import java.io.File;
import java.util.HashMap;

public class FileBatch {

    public HashMap<String, Integer> countsByFolder = new HashMap<String, Integer>();
    public File[] files;
}
