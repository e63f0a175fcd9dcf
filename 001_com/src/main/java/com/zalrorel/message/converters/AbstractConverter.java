/*
 * Finds spool files that match each gateway naming entry for the source format and hands each one
 * to a subclass for conversion. convert first scans for every entry with findFiles. Then, for each
 * entry that has files, applyNaming fills one shared ConvertOptions and each unlocked file goes to
 * convertFile, which adds its outputs to a single ConversionResult. Subclasses supply the source
 * format, target format and extension that drive both the file filter and the output names.
 */
package com.zalrorel.message.converters;

import com.zalrorel.message.GatewayConfig;
import com.zalrorel.message.MainFrame;
import com.zalrorel.message.SenderConfig;
import com.zalrorel.message.naming.NameEntry;
import com.zalrorel.message.naming.NameFileFilter;
import com.zalrorel.message.util.FileUtil;
import com.zalrorel.message.util.MessageResources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractConverter implements MessageConverter  
{
    /**
     * Main window, used for error logging and status text while files are converted.
     */
    protected MainFrame config;

    protected AbstractConverter(MainFrame config) 
    {
        this.config = config;
    }

    
    public ConversionResult convert(GatewayConfig gatewayConfig, SenderConfig senderConfig) throws Exception 
    {
        ConversionResult result = new ConversionResult();
        ConvertOptions options = new ConvertOptions(gatewayConfig);
        File spoolDir = new File(senderConfig.spoolDirectory);
        // The two lists grow together, so index i of one always matches index i of the other in
        // the loop below.
        List<File[]> arrFileArrs = new ArrayList<File[]>();
        List<NameEntry> nameEntries = new ArrayList<NameEntry>();
        // All scans finish before any conversion starts, so files that convertFile writes during
        // this call are never picked up in the same call.
        for (NameEntry entry : gatewayConfig.namingByGateway.values()) {
            File[] files = findFiles(entry, spoolDir, gatewayConfig.spoolDirHasSubdirs);
            // A null result (gateway removed) and an empty one (source format not active) are both
            // skipped.
            if ((files != null) && (files.length > 0)) {
                arrFileArrs.add(files);
                nameEntries.add(entry);
            }
        }

        for (int i = 0; i < arrFileArrs.size(); i++) 
        {
            File[] atts = arrFileArrs.get(i);
            NameEntry nameEntry = nameEntries.get(i);                            
            
            // Entries whose name is not a known gateway are logged, and their files are left
            // untouched.
            if (gatewayConfig.get(nameEntry.getName()) == null) {
                config.logError(MessageResources.format("Unknown_gateway_", nameEntry.getName()));
                continue;
            }
            // The same options object is reused, so its names must be reset for each entry before
            // that entry's files are converted.
            applyNaming(nameEntry, options);

            for (File att : atts) 
            {
                config.setOperationAndStatus(MessageResources.format(" frame_Status1", att.getName()), "");
                // Files reported as locked are skipped without conversion.
                if (FileUtil.skipIfLocked(att, config)) {
                    continue;
                }
                convertFile(att, result, options);
            }
        }
        
        return result;
    }
    
    
    /**
     * Source names come from the entry's source-format naming. Output names come from its
     * target-format naming, or are built as internal names when the target format is not active:
     * for entry name "A" and extension ".ps" they are "internal_A_" and ".ps_internal".
     */
    protected void applyNaming(NameEntry nameEntry, ConvertOptions options) 
    {
        options.prefix = nameEntry.getIdentifier(getFormatName());
        options.suffix = nameEntry.getSuffix(getFormatName());
        if (nameEntry.isActive(getTargetFormat())) {
            options.fallbackPrefix = nameEntry.getIdentifier(getTargetFormat());
            options.fallbackSuffix = nameEntry.getSuffix(getTargetFormat());
        }
        else {
            // no target naming set - use an internal name
            options.fallbackPrefix = "internal_" + nameEntry.getName() + "_";
            options.fallbackSuffix = getTargetExtension() + "_internal";
        }
    }
    
    
    protected File[] findFiles(NameEntry nameEntry, File spoolDir, boolean includeSubDirs) 
    {
        if (nameEntry.isGatewayRemoved()) {
            return null;
        }
        
        if (!nameEntry.isActive(getFormatName())) {
            return new File[0]; // no match set
        }
        
        // get files matching received name
        NameFileFilter nameFileFilter = new NameFileFilter();
        String prefix = nameEntry.getIdentifier(getFormatName());
        nameFileFilter.setPrefix(prefix);
        String suffix = nameEntry.getSuffix(getFormatName());
        nameFileFilter.setSuffix(suffix);
        // The exclusion pattern matches the internal names that applyNaming builds, so an
        // unfiltered scan does not take this converter's own output as input.
        if (prefix.equals("") && suffix.equals("")) {
            // no name filter set, so exclude the internal files of this converter
            nameFileFilter.setExcludePrefix("internal_" + nameEntry.getName() + "_");
            nameFileFilter.setExcludeSuffix(getTargetExtension() + "_internal");
        }
        // find all matching files
        return FileUtil.scanFolder(spoolDir, includeSubDirs, nameFileFilter).files;
    }
    
    protected abstract String getFormatName();
    protected abstract String getTargetFormat();
    protected abstract String getTargetExtension();
    protected abstract void convertFile(File file, ConversionResult result, ConvertOptions options) throws Exception;
}
