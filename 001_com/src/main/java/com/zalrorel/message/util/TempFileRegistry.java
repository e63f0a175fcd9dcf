/*
 * Keeps a list of files to delete later, in the order they were added, and a map from old path to
 * new path for renamed files. track and addRename are package-private, while deletion, counting
 * and lookup are public.
 */
package com.zalrorel.message.util;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

public class TempFileRegistry {

    /**
     * Renames from -> to
     */
    private final HashMap<String, String> lookup = new HashMap<String, String>();
    
    private final LinkedList<File> files = new LinkedList<File>();

    public TempFileRegistry() {
    }

    void track(File file) {
        files.addLast(file);
    }
    
    void addRename(String from, String to) {
        lookup.put(from, to);
    }
    
    /**
     * Delete results are ignored and the list is kept, so trackedCount does not change.
     */
    public void deleteTracked() {
        for(File file : files) {
            file.delete();
        }
    }
    
    public int trackedCount() {
        return files.size();
    }
    
    public boolean hasRename(String path) {
        return lookup.containsKey(path);
    }
    
    public String getRename(String path) {
        return lookup.get(path);
    }

}
