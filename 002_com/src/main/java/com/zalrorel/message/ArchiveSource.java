/*
 * Defines the operations an archive backend provides: listing entries, loading them into nested
 * maps while reporting through a label and dialog, describing itself for a panel, and reading,
 * saving, deleting, fetching and resending a single entry.
 */
package com.zalrorel.message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JLabel;

public abstract class ArchiveSource
{
    static ResourceBundle resources;
    
    static {
        // The bundle is loaded once when the class initializes, using Message.locale at that
        // moment.
        ArchiveSource.resources = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
    }
    
    public abstract List<ArchiveEntry> listEntries();
    
    public abstract boolean loadArchives(final HashMap<String, HashMap<String, ArrayList<ArchiveEntry>>> p0, final JLabel p1, final JDialog p2);
    
    public abstract String describe(final ArchivePanel p0);
    
    public abstract Properties readManifest(final ArchiveEntry p0) throws IOException;
    
    public abstract HashMap<String, byte[]> readFiles(final ArchiveEntry p0) throws IOException;
    
    public abstract boolean deleteArchive(final ArchiveEntry p0);
    
    public abstract void saveArchive(final ArchiveEntry p0) throws IOException;
    
    public abstract void fetchArchive(final ArchiveEntry p0) throws Exception;
    
    public abstract void resendArchive(final ArchiveEntry p0) throws IOException;
}
