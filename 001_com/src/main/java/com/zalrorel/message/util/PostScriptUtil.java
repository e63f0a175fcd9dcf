/*
 * Reads and rewrites PostScript print files. applyOrientation patches orientation header comments
 * in place, and detectOrientation reads the orientation back from those comments or similar
 * markers. splitPsFiles finds each name entry's PostScript files in the outbox folder and gets
 * their page text through extractText, which runs Ghostscript with ps2ascii.ps. It cuts that text
 * into pages at form feeds and writes keyword-selected page ranges through PsPageSplitter. A
 * SplitResult collects the new pieces and the originals to delete.
 */
package com.zalrorel.message.util;

import com.zalrorel.message.Message;
import com.zalrorel.message.files.SplitResult;
import com.zalrorel.message.naming.NameEntry;
import com.zalrorel.message.naming.NameFileFilter;
import com.zalrorel.viperclients.common.PageSetup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class PostScriptUtil {

    public static int PORTRAIT = 0;
    public static int LANDSCAPE = 1;
    public static int SEASCAPE = 2;

    /**
     * Only the text of pageSetup.getOrientation() matters: "PORTRAIT" leaves the file alone,
     * "LANDSCAPE" gets the 0 1 -1 0 matrix, and any other value gets 0 -1 1 0. If a header line
     * is missing, the method stops at that point and returns without an error.
     */
    public static void applyOrientation(File psFile, PageSetup pageSetup) throws Exception {

            if (!pageSetup.getOrientation().equals("PORTRAIT")) {
                RandomAccessFile rAccFile = new RandomAccessFile(psFile, "rw");
                try {
                //position of the start of the matching line, overwritten in place
                long oldPos = 0;
                String line;
                // oldPos takes the pointer after each non-matching line, which is the start of the
                // next line, so when the loop stops on a match oldPos is that line's first byte; a
                // match on the first line leaves it at 0.
                while ((line = rAccFile.readLine()) != null && !line.startsWith("%%ViewingOrientation: ")) {
                    oldPos = rAccFile.getFilePointer();
                }
                if (line == null) {
                    return;
                }
                rAccFile.seek(oldPos);
                // These are the matrices detectOrientation maps back: 0 1 -1 0 reads as LANDSCAPE
                // and 0 -1 1 0 as SEASCAPE.
                if (pageSetup.getOrientation().equals("LANDSCAPE")) {
                    rAccFile.writeBytes("%%ViewingOrientation: 0 1 -1 0");
                } else {
                    rAccFile.writeBytes("%%ViewingOrientation: 0 -1 1 0");
                }
                // A second pass from the file start finds the %%Orientation line the same way; if
                // it is missing, the method returns after the first rewrite is already on disk.
                rAccFile.seek(0);
                oldPos = 0;
                while ((line = rAccFile.readLine()) != null && !line.startsWith("%%Orientation: ")) {
                    oldPos = rAccFile.getFilePointer();
                }
                if (line == null) {
                    return;
                }
                // Keep everything after the old line's text, including its terminator.
                byte[] rest = new byte[(int) (rAccFile.length() - oldPos - line.length())];
                // readLine turns each byte into one char, so line.length() is the byte length of
                // the old text, and oldPos plus that length is the offset of its terminator.
                rAccFile.seek(oldPos + line.length());
                rAccFile.readFully(rest);
                rAccFile.seek(oldPos);
                // Both non-portrait settings write Landscape here; the new text can differ in
                // length from the old, which is why the saved rest is written back after it.
                rAccFile.writeBytes("%%Orientation: Landscape");
                rAccFile.write(rest);
                // Truncating at the write position drops stale trailing bytes when the new content
                // is shorter; replacing the 23-character %%Orientation: Portrait with this
                // 24-character line grows the file by one byte instead.
                rAccFile.setLength(rAccFile.getFilePointer());
                } finally {
                    rAccFile.close();
                }
            }

    }
    
    /**
     * Reads at most the first 50000 bytes with a single read call; buffer space the read leaves
     * unfilled stays zero and decodes to NUL characters that none of the searched markers contain.
     */
    public static int detectOrientation(File psFile) throws IOException {
        FileInputStream fis = null;
        try {
            //read only the first 50kb
            fis = new FileInputStream(psFile);
            byte[] bytes = new byte[50000];
            fis.read(bytes);
            return detectOrientation(bytes);
        } finally {
            if (fis!=null){
                try{fis.close();}catch(Exception ex){}
            }
        }
    }
    
    /**
     * The first marker found decides, in this order: %%ViewingOrientation, %%Orientation, /mysetup
     * [, %%PageOrientation. With none present, or on any exception such as a missing token or
     * unparsable number, the result is PORTRAIT.
     */
    public static int detectOrientation(byte[] psFileData) {
        try {
            int orientation = PORTRAIT;
    
            String psData = new String(psFileData);
            int index = psData.indexOf("%%ViewingOrientation:");
            // The four integers after the marker select the result: 0 -1 1 0 gives SEASCAPE and 0
            // 1 -1 0 gives LANDSCAPE; other values, or fewer than four numbers, keep PORTRAIT
            // through the inner catch.
            if (index >= 0) {
                index += "%%ViewingOrientation:".length();
                try {
                    //"0 -1 1 0" or "0 1 -1 0"
                    StringTokenizer st = new StringTokenizer(psData.substring(index).trim(), " \n");
                    int val1 = Integer.parseInt(st.nextToken().trim());
                    int val2 = Integer.parseInt(st.nextToken().trim());
                    int val3 = Integer.parseInt(st.nextToken().trim());
                    int val4 = Integer.parseInt(st.nextToken().trim());
                    
                    String sVal1 =null;
                    if (val1==0 && val2==-1 && val3==1 && val4 == 0){
                        orientation = SEASCAPE;
                    }else if (val1==0 && val2==1 && val3==-1 && val4 == 0){
                        orientation = LANDSCAPE;
                    }
                } catch (Exception ex) {
                    orientation = PORTRAIT;
                }
            } else {
                index = psData.indexOf("%%Orientation: ");
                if (index >= 0) {
                    // The -1 sentinel lets the loop skip lines whose first word is not Portrait,
                    // Landscape or Seascape; with %%Orientation: (atend) early and %%Orientation:
                    // Landscape later, the first pass stays at -1, the search moves on and the
                    // result is LANDSCAPE.
                    orientation = -1;//not found yet
                    do {
                        index = index + "%%Orientation: ".length();
                        System.out.println(psData.substring(index, psData.indexOf("\n", index)));
                        // The value runs to the next newline; a marker with no newline after it
                        // makes indexOf return -1, the substring throws, and the outer catch
                        // returns PORTRAIT.
                        StringTokenizer st = new StringTokenizer(psData.substring(index, psData.indexOf("\n", index)).trim());
                        String sVal1 = st.nextToken().trim();
                        if (sVal1.equals("Portrait")) {
                            orientation = PORTRAIT;
                        } else if (sVal1.equals("Landscape")) {
                            orientation = LANDSCAPE;
                        } else if (sVal1.equals("Seascape")) {
                            orientation = SEASCAPE;
                        }
    
                        if (orientation == -1) {
                            index = psData.indexOf("%%Orientation: ", index);
                        }//else exit
                    } while (index > 0 && index < psFileData.length && orientation == -1);
                    System.out.println(orientation);
                    if (orientation == -1) {
                        orientation = PORTRAIT;
                    }
                    return orientation;
                } else {
                    // A nonzero first number after /mysetup [ gives PORTRAIT; when it is zero, a
                    // positive second number gives LANDSCAPE and any other SEASCAPE, so /mysetup [
                    // 0 0.24 yields LANDSCAPE.
                    index = (new String(psFileData)).indexOf("/mysetup [");
                    if (index>=0) {
                        index += "/mysetup [".length();
                        StringTokenizer st = new StringTokenizer((new String(psFileData)).substring(index).trim(), " \n");
                        String sVal1 = st.nextToken().trim();
                        double val1 = Double.parseDouble(sVal1);
                        if (val1 !=0){
                            orientation = PORTRAIT;
                        }else{
                            String sVal2 = st.nextToken().trim();
                            double val2 = Double.parseDouble(sVal2);
                            if (val2>0){
                                orientation = LANDSCAPE;
                            }else{
                                orientation = SEASCAPE;
                            }
                        }
                    } else {
                        String psDataString = new String(psFileData);
                        // Last fallback; a value other than Portrait, Landscape or Seascape leaves
                        // PORTRAIT.
                        index = psDataString.indexOf("%%PageOrientation: ");
                        if (index >= 0) {
                            index += "%%PageOrientation: ".length();
                            StringTokenizer st = new StringTokenizer(psDataString.substring(index, psDataString.indexOf("\n", index)).trim());
                            String sVal = st.nextToken().trim();
                            System.out.println(sVal);
                            if (sVal.equals("Portrait")) {
                                orientation = PORTRAIT;
                            } else if (sVal.equals("Landscape")) {
                                orientation = LANDSCAPE;
                            } else if (sVal.equals("Seascape")) {
                                orientation = SEASCAPE;
                            }
                        }
                    }
                }
            }
    
            return orientation;
        } catch (Exception ex) {
            return PORTRAIT;
        }
    }    

    /**
     * Returns the names of the pieces written, each mapped to its source file, plus the originals
     * that were split and are to be deleted; an original that no keyword splits is neither written
     * nor recorded. psPageStart or psPageEnd must be non-null when its mode is chosen.
     */
    public static SplitResult splitPsFiles(TreeMap<String, NameEntry> entries, String outboxDir, 
            int psPageSplitMode, String psPageStart, String psPageEnd, boolean silentMode) throws Exception {
        
        //usePSSplit = 0 for no split
        //usePSSplit = 1 (start keyword)
        //usePSSplit = 2 (end keyword)
        
        
        System.out.println("usePSSplit="+psPageSplitMode);
        System.out.println("psPageStart=\""+psPageStart+"\"");
        System.out.println("psPageEnd=\""+psPageEnd+"\"");
        
        SplitResult result = new SplitResult();
        File dir = new File(outboxDir);
        NameFileFilter fileFilter = new NameFileFilter();

        //for each name
        for (NameEntry nameEntry : entries.values()) {
            if (nameEntry.isGatewayRemoved() == true) {
                continue;
            }

            //find ps file to split
            String psIdentifier = "";

            String psExtension = "";
            // An active PS entry selects files by its identifier and suffix; otherwise files
            // starting with internal_, the entry name and an underscore, and ending in
            // .ps_internal, are used.
            if (nameEntry.isActive("PS")) {
                psIdentifier = nameEntry.getIdentifier("PS");
                psExtension = nameEntry.getSuffix("PS");
                fileFilter.setPrefix(psIdentifier);
                fileFilter.setSuffix(psExtension);
            } else {//look for internal_ps files        
                fileFilter.setPrefix("internal_" + nameEntry.getName() + "_");
                psExtension = ".ps_internal";
                fileFilter.setSuffix(psExtension);
            }
            
            //get each file that should be splited. 
            File[] psFiles = dir.listFiles(fileFilter);
            if (psFiles == null || psFiles.length == 0) {
                continue;//no file to split
            }
            
            for (File originalPsFile : psFiles) {
                
                //dont split already splited files 
                if (originalPsFile.getName().endsWith(".tempsplit" + psExtension)) {
                    continue;
                }
                try {

                    if (!FileUtil.skipIfLocked(originalPsFile, Message.getInstance().frame)) {
                        
                        //check need to split(number pages, keyword ref id)
                        String txt = extractText(originalPsFile);
                        
                        //check the number of pages
                        int startIndex = 0;
                        int nxtIndex = 0;
                        ArrayList<String> pageTextList = new ArrayList<String>();

                        // A page is the text ended by a form feed (char 12); text after the last
                        // form feed is not counted, so a, form feed, b, form feed, c gives the two
                        // pages a and b.
                        while ((nxtIndex = txt.indexOf(String.valueOf((char) 12), startIndex))>=0) {
                            System.out.println("index: "+nxtIndex);
                            pageTextList.add(txt.substring(startIndex, nxtIndex));
                            startIndex = nxtIndex + 1;
                        }
                        
                        //get each page of the original ps file
                        
                        PsPageSplitter pageExtractor = new PsPageSplitter(originalPsFile);
                        
                        System.out.println("number of pages: "+pageTextList.size());
                        int startPageGroupIdx = 0; 
                        for (int ii = 0; ii < pageTextList.size(); ii++) {
                            System.out.println("page "+ii);
                            String pageTxt = pageTextList.get(ii);
                            // Start mode: a page holding psPageStart opens a new group, and the
                            // group before it, startPageGroupIdx through ii-1, is written; a hit
                            // on page 0 only sets the start. With five pages and the keyword on
                            // pages 0 and 3, pages 0-2 are written here and pages 3-4 by the
                            // last-part step.
                            if (psPageSplitMode==1 && psPageStart.length() > 0){                       
                                System.out.println("page start keywd at pos: "+pageTxt.indexOf(psPageStart));
                                if ( pageTxt.indexOf(psPageStart) >= 0 ){
                                    if(ii>0){//not write first page
                                        System.out.println("usePsSplit=1");
                                        System.out.println("extract from: "+startPageGroupIdx+" to: "+(ii-1));
                                        
                                        //i-1 so that the extracted pages dont include the keyword-defined start page
                                        File splittedPsFile = new File(originalPsFile.getParent(), originalPsFile.getName()+"."+(startPageGroupIdx)+"-"+(ii-1)+".tempsplit"+psExtension);
                                        pageExtractor.writeRange(startPageGroupIdx, ii-1, splittedPsFile);
                                        result.addSourceName(splittedPsFile.getName(), originalPsFile.getName());
                                    }
                                    startPageGroupIdx = ii;
                                }
                            } else if (ii < pageTextList.size()-1 && psPageSplitMode==2 && psPageEnd.length() > 0){
                                System.out.println("page end keywd at pos: "+pageTxt.indexOf(psPageEnd));
                                if ( pageTxt.indexOf(psPageEnd) >= 0 ){
                                    System.out.println("usePsSplit=2");
                                    System.out.println("extract from: "+startPageGroupIdx+" to: "+(ii));
                                    
                                    //i instead of i-1 so that the extracted pages include the keyword-defined end page                                                                      
                                    File splittedPsFile = new File(originalPsFile.getParent(), originalPsFile.getName()+"."+(startPageGroupIdx)+"-"+(ii)+".tempsplit"+psExtension);
                                    pageExtractor.writeRange(startPageGroupIdx, ii, splittedPsFile);
                                    result.addSourceName(splittedPsFile.getName(), originalPsFile.getName());//to be sent
                                    
                                    startPageGroupIdx = ii+1; 
                                }
                            }                                
                        }//end for each page

                        //write last part
                        if (pageTextList.size() > 0) {
                            if (startPageGroupIdx < pageTextList.size()){
                                if (startPageGroupIdx > 0){
                                    //write the last part of pages.
                                    int lastPageIdx = pageTextList.size()-1;
                                    File splittedPsFile = new File(originalPsFile.getParent(), originalPsFile.getName()+"."+(startPageGroupIdx)+"-"+(lastPageIdx)+".tempsplit"+psExtension);
                                    pageExtractor.writeRange(startPageGroupIdx, lastPageIdx, splittedPsFile);
                                    result.addSourceName(splittedPsFile.getName(), originalPsFile.getName());
                                    result.addFile(originalPsFile);//to be deleted
                                }
                            } else {//all pages written
                                result.addFile(originalPsFile);//add to split pieces to be deleted
                            }
                        }
                    }
                } catch (Exception ex) {
                    if (!silentMode){
                        Message.getInstance().frame.logActivityError(MessageResources.format("Error_spliting_ps_aborting_", originalPsFile.getName()));
                        System.err.println("Error when spliting ps file: " + originalPsFile.getName() + ".Aborting");
                    }
                    ex.printStackTrace();
                    throw ex;
                }
            }
        }

        return result;

    }

    /**
     * Runs Ghostscript without a display on set_version.ps from the input folder, then on
     * ps2ascii.ps with the file as its argument, and returns all standard output; standard error
     * is drained by startProcess's thread.
     */
    private static String runPs2Ascii(File psFile, String option) throws Exception {
        
        String[] command = new String[]{
            Message.ghostscriptPath, 
            "-q",
            "-dNODISPLAY", 
            "-dSAFER",
            option,
            "-dWRITESYSTEMDICT",
            "-dSIMPLE",
            new File(Message.getInputFolder(), "set_version.ps").getAbsolutePath()        
            , "ps2ascii.ps"       
            , psFile.getAbsolutePath()
            , "-c"
            , "quit"
        };
        
        System.err.println("Invoking ps2ascii");
        
        Process proc = ProcessRunner.startProcess(command, Message.bundle.getString("Exception_running"), Message.getInstance().frame);
        InputStream is = proc.getInputStream();
        
        byte[] buff = new byte[10000];
        int len;
        StringBuilder sb  = new StringBuilder();
        // Output is read to end of stream before waitFor, so the child is not left blocked on a
        // full pipe; each chunk is decoded with the default charset.
        while ((len = is.read(buff)) > 0){
            sb.append(new String(buff,0, len));
        }
        is.close();
        int returnCode = proc.waitFor();
        
        if (returnCode != 0) {
            throw new Exception("Error extracting text from ps file: " + psFile.getName() + ".Process returned code " + returnCode);
        }  
        
        return sb.toString();        
       
    }
    
    /**
     * An exception from the -dDELAYBIND run, including a nonzero exit code, triggers the -dNOBIND
     * run, whose own exception reaches the caller.
     */
    public static String extractText(File psFile) throws Exception{
        
        //args to ps2ascii.ps come after the "ps2ascii.ps"
        
        try{
            return runPs2Ascii(psFile, "-dDELAYBIND");
        }catch(Exception ex){
            //retry without DELAYBIND
            return runPs2Ascii(psFile, "-dNOBIND");
        }
        
        
    }
}
