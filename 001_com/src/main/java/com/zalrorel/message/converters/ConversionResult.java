package com.zalrorel.message.converters;

import java.util.HashMap;

/**
 * Both maps are keyed by output file name. Adding the same name again replaces the earlier entry.
 */
public class ConversionResult 
{
    private final HashMap<String, String> fileNames = new HashMap<String, String>();
    private final HashMap<String, byte[]> fileData = new HashMap<String, byte[]>();
    
    /**
     * @param outputFile name of the converted file
     * @param sourceFileName name of the original file
     * @param sourceData contents of the original file
     */
    void addFile(String outputFile, String sourceFileName, byte[] sourceData) {
        fileNames.put(outputFile, sourceFileName);
        fileData.put(outputFile, sourceData);
    }
    
    /**
     * Removing a name that is not present changes nothing.
     */
    void removeFile(String fileName) {
        fileNames.remove(fileName);
        fileData.remove(fileName);
    }
    
    public boolean hasFile(String fileName) {
        return (fileNames.containsKey(fileName));
    }
    
    /**
     * Returns the source file name for an output name, or null if it is unknown.
     */
    public String getFileName(String fileName) {
        return (fileNames.get(fileName));
    }
    
    public byte[] getFileData(String fileName) {
        return (fileData.get(fileName));
    }
}
