/*
 * Converts matching HTML spool files into PostScript in the same folder. Each file is read whole,
 * padded with blank lines after opening tags, printed to a temp file by HtmlPrinter and oriented
 * by PostScriptUtil. The output is then moved to a name built from the options, and the source is
 * either deleted or added to the shared kept-files set.
 */
package com.zalrorel.message.converters;

import com.v2.util.FileUtils;
import com.zalrorel.message.MainFrame;
import com.zalrorel.message.Message;
import com.zalrorel.message.util.FileUtil;
import com.zalrorel.message.util.MessageResources;
import com.zalrorel.message.util.PostScriptUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Set;

public class HtmlToPsConverter extends AbstractConverter  
{
    /**
     * Set supplied by the caller; when keepSource is on, each kept source file is added to it.
     */
    private final Set<File> keptFiles;
    
    
    public HtmlToPsConverter(Set<File> keptFiles, MainFrame config) 
    {
        super(config);
        this.keptFiles = keptFiles;
    }

    
    @Override
    protected String getFormatName() {
        return "HTML";
    }

    @Override
    protected String getTargetFormat() {
        return "PS";
    }

    @Override
    protected String getTargetExtension() {
        return ".ps";
    }

    @Override
    protected void convertFile(File file, ConversionResult result, ConvertOptions options) throws Exception 
    {
        try {
            byte[] bytes = FileUtils.readBytes(file);
            
            // Decodes with the platform default charset. readLine drops the line endings, and
            // println later writes them back with the platform separator.
            BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
            
            // add an empty line after each line that ends with an opening tag
            String str;
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            PrintWriter out = new PrintWriter(os);
            while ((str = in.readLine()) != null) {
                out.println(str);
                
                // Searches back from the second-to-last char for the nearest '<': "<p>" gets a
                // blank line after it, "</p>" does not, and a line with no '<' gets none.
                if (str.endsWith(">")) {
                    for (int i = str.length() - 2; i >= 0; i--) {
                        if (str.charAt(i) == '<') {
                            if (str.charAt(i+1) != '/')
                                out.println();  
                            break;
                        }
                    }
                }
            }
            // The writer must be flushed before toByteArray, or buffered text would be missing
            // from htmlBytes.
            out.flush();
            out.close();
            in.close();
            byte[] htmlBytes = os.toByteArray();

            // Strips the source prefix and suffix: with prefix "in_" and suffix ".html",
            // "in_a.html" gives "a". A name too short for both, such as "x.html", throws here and
            // leaves cleanName empty, or sets it to a millisecond timestamp when both fallback
            // parts are empty, so the new name is never blank.
            String cleanName = "";
            try {
                cleanName = file.getName().substring(options.prefix.length(), file.getName().length() - options.suffix.length());
            } catch (IndexOutOfBoundsException e) {
                if (options.fallbackPrefix.equals("") && options.fallbackSuffix.equals("")) {
                    cleanName += System.currentTimeMillis();
                }
            }
            String newName = options.fallbackPrefix + cleanName + options.fallbackSuffix;

            // The output is built in a temp file first, so a partly written file is never placed
            // under its final name.
            File tempFile = File.createTempFile("MSG", ".ps", FileUtil.getOrCreateTempDir(file.getParentFile()));
            FilePair tempFilePair = new FilePair(tempFile, new File(file.getParent(), newName)); 

            try {
                HtmlPrinter.getInstance().printHtml(htmlBytes, tempFile, options.profile.psSettings);

                PostScriptUtil.applyOrientation(tempFile, options.profile.psSettings);
            } catch (Exception e) {
                // On failure the temp file is removed, and nothing is recorded or moved.
                String failMessage = MessageResources.format("Could_not_convert_html", file.getName());
                config.logError(failMessage);
                e.printStackTrace();
                Message.getInstance().logError(failMessage);
                tempFile.delete();
                return;
            }

            // Recorded before the move so that the failed-delete branch below can take the entry
            // back out with removeFile.
            result.addFile(newName, file.getName(), bytes);

            if (!options.profile.psSettings.keepSource()) {
                // The source is deleted before the rename. If deletion fails, the converted output
                // is discarded too and only the source remains.
                if (file.delete()) {
                    if (!tempFilePair.source.renameTo(tempFilePair.target)) {
                        throw new IOException("Can not move file from temp folder.");
                    }
                }
                else {
                    tempFilePair.source.delete();
                    result.removeFile(tempFilePair.target.getName());
                    config.logError(MessageResources.format("Could_not_delete", file.getName()));
                }
            }
            else {
                // With keepSource on, the source stays in place and is listed in keptFiles
                // instead.
                if (!tempFilePair.source.renameTo(tempFilePair.target)) {
                    throw new IOException("Can not move file from temp folder.");
                }
                // stash this source file as we don't want to delete it
                keptFiles.add(file);
            } 
        } catch(FileNotFoundException fnf) {
            // no-op - nothing to do file doesnt exist
        }
    }
}
