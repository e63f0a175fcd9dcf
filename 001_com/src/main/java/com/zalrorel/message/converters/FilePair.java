/*
 * Pairs a converted temporary file with the path it is renamed to.
 */
package com.zalrorel.message.converters;

import java.io.File;

public class FilePair {
    File source, target;
    
    FilePair(File source, File target) {
        this.source = source;
        this.target = target;
    }
}
