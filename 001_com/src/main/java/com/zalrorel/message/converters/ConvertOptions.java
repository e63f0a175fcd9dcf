/*
 * Holds the attachment profile plus the prefix and suffix stripped from source file names and the
 * fallback pair wrapped around the result.
 */
package com.zalrorel.message.converters;

import com.zalrorel.message.AttachmentSettings;

class ConvertOptions {
    AttachmentSettings profile;
    String prefix, suffix;
    String fallbackPrefix, fallbackSuffix;
    
    ConvertOptions(AttachmentSettings profile) {
        this.profile = profile;
    }
}
