/*
 * Helpers for a folder-driven document pipeline. scanFolder collects matching files from a folder
 * and, optionally, one document from each direct subfolder, then returns them oldest first in a
 * FileBatch. skipIfLocked probes a file before use and reports it through the frame and the
 * Message singleton when the file cannot be opened or renamed. getOrCreateTempDir supplies a
 * "temp" work folder, and copyFile duplicates a file through NIO channels. The methods share no
 * state and can be called in any order.
 */
package com.zalrorel.message.util;

import com.zalrorel.message.MessageMainFrame;
import com.zalrorel.message.Message;
import com.zalrorel.message.naming.NameFileFilter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileUtil {
    /**
     * Returns true when the file should be skipped. The probe opens and closes a read stream, then
     * renames the file to a same-parent path built from its name and back again. Any exception,
     * including a failed rename, lands in the catch, which sends the warning to stderr, the
     * activity log and the error report.
     */
    public static boolean skipIfLocked(File file, MessageMainFrame frame) {
        try {
            FileInputStream fInputStream = new FileInputStream(file);
            fInputStream.close();

            File renameTo = new File(file.getParentFile(), file.getName() + "");
            if(!file.renameTo(renameTo)) {
                throw new Exception("Can not modify.");
            }
            if(!renameTo.renameTo(file)) {
                throw new Exception("Can not modify.");
            }
        } catch (Exception x) {
            String skipWarning = MessageResources.format("Skipping_file",file.getName());
            System.err.println(skipWarning);
            frame.logActivityError( skipWarning );
            Message.getInstance().reportError("File " + file.getName() + " is locked. Skiping it");
            return true;
        }

        return false;
    }
    
     /**
      * Returns null when a non-directory named temp already exists or mkdir fails, so callers must
      * check the result.
      */
     public static File getOrCreateTempDir(File parent) {
         File temp = new File(parent, "temp");
         if(temp.exists() && temp.isDirectory())
             return temp;
         if(temp.mkdir())
             return temp;

         return null;
     }

    public static FileBatch scanFolder(File input, boolean scanSubdirs, NameFileFilter fileFilter) {
        FileBatch batch = new FileBatch();

        List<File> files = new ArrayList<File>();

        // listFiles returns null when input is not a readable directory; that case and an empty
        // match both leave countsByFolder without an entry for input.
        File dirFiles[] = input.listFiles(fileFilter);

        if(dirFiles!=null && dirFiles.length>0) {
            files.addAll(Arrays.asList(dirFiles));

            batch.countsByFolder.put(input.getAbsolutePath(), dirFiles.length);
        }

        // Only direct subfolders are examined, one level deep; deeper folders are never listed.
        if(scanSubdirs)
        {
            File[] subdirs = input.listFiles(new FileFilter(){
                public boolean accept(File file) {
                    if(file.isDirectory())
                        return true;

                    return false;
                }
            });

            if(subdirs!=null && subdirs.length>0) {
                File subdirItem;
                for(int i=0;i<subdirs.length;i++)
                {
                    subdirItem = subdirs[i];

                    dirFiles = subdirItem.listFiles(fileFilter);

                    if(dirFiles!=null && dirFiles.length>0) {
                        // A subfolder may hold exactly one matching document. With two or more,
                        // none of its files are taken and it gets no count entry. Example: sub1
                        // holding c.ps and sub2 holding d.ps and e.ps yield only c.ps and the
                        // entry {sub1: 1}.
                        if(dirFiles.length>1) {
                            System.err.println("Subfolder " + subdirItem.getAbsolutePath() + " has more then one documents to be sent. Skiping it.");
                            String warnmsg = MessageResources.format("Subfolder_has_multiple_docs", subdirItem.getAbsolutePath());
                            Message.getInstance().frame.logActivityError( warnmsg );
                            Message.getInstance().reportError(warnmsg);
                        }
                        else {

                            batch.countsByFolder.put(subdirItem.getAbsolutePath(), dirFiles.length);
                            files.add(dirFiles[0]);
                        }
                    }
                }
            }
        }

        batch.files = new File[files.size()];
        files.toArray(batch.files);

        // Sorting by lastModified ascending puts the oldest file first, whether it came from the
        // top folder or from a subfolder.
        Arrays.sort(batch.files, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return Long.compare(o1.lastModified(), o2.lastModified());
            }
        });

        return batch;
    }
    
    public static void copyFile(File in, File out) 
        throws IOException 
    {
        FileChannel sourceChannel = null;
        FileChannel destinationChannel = null;
        try {
            sourceChannel = new FileInputStream(in).getChannel();
            destinationChannel = new FileOutputStream(out).getChannel();
            long size = sourceChannel.size();
            final int transLimit = 512 * 1024;
            long pos = 0;
            long written;
            // transferTo may move fewer bytes than asked, so the loop advances pos by the actual
            // count and asks for at most 512 KiB each time until the source size is used up.
            while(size > 0)
            {
                written = sourceChannel.transferTo(pos, transLimit, destinationChannel);
                pos += written;
                size -= written;
            }
            // Forces both content and metadata to storage before the channels close.
            destinationChannel.force(true);
        }  finally {
            // Each channel is closed on its own and close errors are swallowed, so a failure on
            // one still lets the other close and any exception from the copy propagate.
            if(sourceChannel != null) {
                try {sourceChannel.close();} catch(Exception e){}                
            }
            if(destinationChannel != null) {
                try {destinationChannel.close();} catch(Exception e){}                
            }
        }
    }
}
