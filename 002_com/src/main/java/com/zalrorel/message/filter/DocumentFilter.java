package com.zalrorel.message.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * A java.io.FileFilter which checks the prefix and suffix of file names.
 * <p/>
 * Directories are never accepted. A prefix or suffix with a zero-length value is ignored; when both
 * are empty, files matching both the exclude prefix and the exclude suffix are rejected.
 * <p/>
 * The matching is case insensitive.
 */
public class DocumentFilter implements FileFilter {

    private String prefix;
    private String suffix;
    private String excludePrefix;
    private String excludeSuffix;

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setExcludePrefix(String prefix) {
        excludePrefix = prefix;
    }

    public void setExcludeSuffix(String suffix) {
        excludeSuffix = suffix;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return false;
        }
        String name = file.getName().toLowerCase();
        // Prefix and suffix must be set before accept is called; a null value throws
        // NullPointerException.
        if (prefix.equals("") && suffix.equals("")) {
            if (excludePrefix != null && excludeSuffix != null) {
                // Exclusions apply only here and only when both are set. A file is rejected only
                // if it matches both, e.g. with "tmp" and ".bak", "tmp1.bak" is rejected and
                // "tmp1.txt" accepted.
                return !name.startsWith(excludePrefix.toLowerCase()) || !name.endsWith(excludeSuffix.toLowerCase());
            }
            return true;
        } else if (prefix.equals("")) {
            return name.endsWith(suffix.toLowerCase());
        } else if (suffix.equals("")) {
            return name.startsWith(prefix.toLowerCase());
        }
        return name.startsWith(prefix.toLowerCase()) && name.endsWith(suffix.toLowerCase());
    }
}
