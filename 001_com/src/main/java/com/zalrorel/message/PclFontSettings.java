/*
 * Holds the PCL font conversion settings and moves them to and from a Properties object. load
 * reads the symbol set, the eject-page flag and the conversion method, seeds four built-in font
 * names, then merges "font.N" entries from the properties. If there are none, it merges them from
 * a per-OS "fonts.<os>" file instead, with each file name prefixed by a Fonts folder it finds on
 * the system. save writes the same key layout back, and validate checks the TrueType setup before
 * use. writeDefaultFontsFile writes the Windows file that load looks for.
 */
package com.zalrorel.message;

import com.zalrorel.message.converters.pcl.SymbolSets;
import com.zalrorel.message.util.MessageResources;
import com.zalrorel.viperclients.common.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;

public class PclFontSettings {

    //the conversion method;
    static final byte BUILTIN_METHOD = 0;
    /**
     * The codes stored in conversionMethod; load replaces any other value with BUILTIN_METHOD, and
     * validate checks font files only under TRUETYPE_METHOD.
     */
    static final byte TRUETYPE_METHOD = 1;
    //values:
    byte conversionMethod;
    /**
     * Each entry pairs a font name with its font file paths; loadFontEntries binary-searches this
     * list, so it must stay sorted in the order NamedRecipientList compares by.
     */
    public LinkedList<NamedRecipientList> fonts;
    public boolean enabled;
    /**
     * Used both as the default and as the fallback when load meets an id that SymbolSets.find does
     * not know.
     */
    String symbolSetId = "8U";
    boolean skipEjectPage;

    PclFontSettings(byte conversionMethod, LinkedList<NamedRecipientList> fonts, boolean enabled, String symbolSetId,
            boolean skipEjectPage) {
        this.conversionMethod = conversionMethod;
        this.fonts = fonts;
        this.enabled = enabled;
        this.symbolSetId = symbolSetId;
        this.skipEjectPage = skipEjectPage;
    }

    /**
     * Leaves symbolSetId at "8U", enabled and skipEjectPage false, and the font list empty, ready
     * for load to fill.
     */
    PclFontSettings() {
        this.conversionMethod = BUILTIN_METHOD;
        fonts = new LinkedList<NamedRecipientList>();
    }

    public String getSymbolSetId() {
        return symbolSetId;
    }

    public boolean isSkipEjectPage() {
        return skipEjectPage;
    }

    void load(Properties props) {
        symbolSetId = props.getProperty("pcl_symbolSetID", "8U");
        // An id that SymbolSets.find rejects is replaced by the default rather than kept.
        if(SymbolSets.find(symbolSetId) == null) {
            symbolSetId = "8U";
        }
        // A missing key gives parseBoolean(null), which is false.
        skipEjectPage =
                Boolean.parseBoolean(props.getProperty("skipEjectPageForPageOrientation"));

        //add the default fonts:
        fonts.add(new NamedRecipientList("Arial", new LinkedList<String>(), false));
        // The four defaults are added in alphabetical order (Arial, Courier, Garamond, Times
        // Roman) with no files, so the list starts sorted for the binary search; property entries
        // with the same names then only replace their files.
        fonts.add(new NamedRecipientList("Courier", new LinkedList<String>(), false));
        fonts.add(new NamedRecipientList("Garamond", new LinkedList<String>(), false));
        fonts.add(new NamedRecipientList("Times Roman", new LinkedList<String>(), false));


        //get the method
        try {
            // A non-numeric value makes parseByte throw, and an out-of-range value such as 5 fails
            // the check below; both end at BUILTIN_METHOD.
            this.conversionMethod = Byte.parseByte(props.getProperty("pclConvertionMethod", ""+BUILTIN_METHOD));
            if(this.conversionMethod!=BUILTIN_METHOD && this.conversionMethod!=TRUETYPE_METHOD) {
                this.conversionMethod = BUILTIN_METHOD;
            }
        } catch (Exception e) {
            this.conversionMethod = BUILTIN_METHOD;
        }
        // loadFontEntries returns how many consecutive "font.N" names it read, so 0 means the
        // properties hold no font entries.
        if(loadFontEntries(props, null)==0) {
            //we did not find any entries, look for the default for the system
            //check if we have a fonts.* file with defaults

            String os = System.getProperty("os.name");
            // Any os.name containing "windows" in any case becomes "windows"; other names are kept
            // as they are (for example "Linux" looks for "fonts.Linux"), and a null name becomes
            // "unknown".
            if(os!=null) {
                if(os.toLowerCase().indexOf("windows")!=-1) {
                    os = "windows";
                }
            } else {
                os = "unknown";
            }

            // Without this file, load returns with only the four default names, each with no
            // files.
            File defaultFontsFile = new File(Message.getInputFolder(), "fonts."+os);
            if(!defaultFontsFile.exists()) {
                return;
            }
            File fontsdir = null;
            if(os.equals("windows")) {
                //look for the fonts dir
                String windir = null;
                // Both getenv calls are wrapped to catch Throwable, so a failed lookup leaves the
                // value null and moves on to the next search.
                try{windir = System.getenv("windir");}catch(Throwable ignore){};

                if(windir!=null) {
                    fontsdir = new File(windir+File.separator+"Fonts");
                } else {
                    String path = null;
                    try{path= System.getenv("path");} catch(Throwable ignore){};
                    // With no usable PATH, checks each file system root for a "windows" folder and
                    // then a "winnt" folder, and stops at the first root with either.
                    if(path==null || path.indexOf("system32")==-1) {
                        //search the file system roots
                        File[] roots = File.listRoots();
                        for (File root : roots) {
                            File windows = new File(root, "windows");
                            if(windows.exists()) {
                                fontsdir = new File(windows, "Fonts");
                                break;
                            }
                            File winnt = new File(root, "winnt");
                            if(winnt.exists()) {
                                fontsdir = new File(winnt, "Fonts");
                                break;
                            }
                        }

                    } else {
                        // The loop does not break, so the last PATH entry ending in "system32"
                        // wins; for example "C:\WINDOWS\system32" gives "C:\WINDOWS\Fonts".
                        StringTokenizer stk = new StringTokenizer(path, File.pathSeparator);
                        while(stk.hasMoreTokens()) {
                            String p = stk.nextToken();
                            if(p.endsWith("system32")) {
                                fontsdir =new File(new File(p).getParent(), "Fonts");
                            }
                        }
                    }
                }
            }
            
            // Any failure here prints a message and keeps whatever entries were merged before it;
            // fontsdir may be null, in which case the file names are kept bare.
            Properties windowsDefaultFonts = new Properties();
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(defaultFontsFile);
                windowsDefaultFonts.load(fis);
                loadFontEntries(windowsDefaultFonts, fontsdir==null ? null: fontsdir.getAbsolutePath());
            } catch (Exception problem)
            {
                System.err.println("Failed to load default fonts definition file!!");
            } finally {
                if(fis!=null) {
                    try{fis.close();} catch (Exception ignore){}
                }
            }
        }
    }


    /**
     * Reads "font.0", "font.1", … until a name is missing, so a gap ends the scan (with font.0,
     * font.1 and font.3 present it returns 2). For each name it collects "font.N.0", "font.N.1", …
     * as file paths and merges the entry into fonts.
     */
    private int loadFontEntries(Properties props, String file_prefix) {
        int fontIdx = 0;
        while(true) {
            String fontName_property = "font."+fontIdx;
            String fontName = props.getProperty(fontName_property);
            if (fontName == null) {
                break;
            }
            boolean canBeDeleted =  Boolean.parseBoolean(props.getProperty(fontName_property+".canBeDeleted"));
            //get alternative names:
            int aFontIdx = 0;
            LinkedList<String> values = new LinkedList<String>();
            while(true) {
                String speficName = fontName_property+"." + aFontIdx;
                String value = props.getProperty(speficName);
                if (value==null) {
                    break;
                }
                // With prefix "C:\WINDOWS\Fonts" and value "arial.ttf", this stores
                // "C:\WINDOWS\Fonts\arial.ttf".
                values.addLast(file_prefix==null ? value : file_prefix+File.separator+value);
                aFontIdx ++;
            }
            //replace or add
            NamedRecipientList tmp = new NamedRecipientList(fontName, values, canBeDeleted);
            // A match replaces only the file list and keeps the existing entry's canBeDeleted
            // flag; a miss returns -(insertion point)-1, so a result of -4 inserts at index 3,
            // keeping the list sorted.
            int idx = Collections.binarySearch(this.fonts, tmp);
            if(idx>=0) {
                //replace
                this.fonts.get(idx).setValues(values);
            } else {
                this.fonts.add(-1*idx-1, tmp);
            }
            fontIdx ++;
        }
        return fontIdx;
    }



    /**
     * Writes fonts with consecutive indexes from 0, in list order, so loadFontEntries reads every
     * entry back.
     */
    void save(Properties props) {
        props.setProperty("pclConvertionMethod", ""+this.conversionMethod);
        int fontsIdx = 0;
        for (Iterator<NamedRecipientList> iterator = fonts.iterator(); iterator.hasNext();)
        {
            NamedRecipientList tmp = iterator.next();
            String fontName_property = "font."+fontsIdx;
            props.setProperty(fontName_property, tmp.getName());
            //save if can be deleted
            props.setProperty(fontName_property+".canBeDeleted", String.valueOf(tmp.isEnabled()));
            int altFont = 0;
            for (Iterator<String> it2 = tmp.getValues().iterator(); it2.hasNext();)
            {
                props.setProperty(fontName_property+"."+altFont, it2.next());
                altFont++;
            }
            fontsIdx++;
        }
        props.setProperty("pcl_symbolSetID", symbolSetId);
        props.setProperty("skipEjectPageForPageOrientation", String.valueOf(skipEjectPage));
    }


    /**
     * Checks only the TrueType method: it throws if there are no fonts, if a font has no files, or
     * if a listed path is missing or is a directory. Each message comes from the resource bundle.
     */
    void validate() throws Exception {
        if(this.conversionMethod == TRUETYPE_METHOD) {
            //do some checks
            if(this.fonts.size()==0) {
                //we do not have replacement fonts defined
                throw new Exception(Message.bundle.getString("TrueType_pcl_replacements_needed"));
            }
            for (NamedRecipientList namedFonts : fonts) {
                LinkedList<String> fontFiles = namedFonts.getValues();
                if(fontFiles.size()==0) {
                    //there are not replacement fonts for this font
                    throw new Exception(MessageResources.format("TrueType_definitions_needed_for", namedFonts.getName()));
                }
                for (String fontFile : fontFiles) {
                    File file = new File(fontFile);
                    if(!file.exists() || file.isDirectory()) {
                        throw new Exception(MessageResources.format("TrueType_file_doesn't_exist", new String[]{file.getAbsolutePath(), namedFonts.getName()}));
                    }
                }
            }
        }
    }

    /**
     * Writes "fonts.windows" to the input folder with bare file names for four fonts (three for
     * Garamond); load later prefixes those names with the Fonts folder it finds.
     */
    public static void writeDefaultFontsFile(String[] args) throws Exception {
        Properties windowsDefaultFonts = new Properties();
        windowsDefaultFonts.setProperty("font.0", "Arial");
        windowsDefaultFonts.setProperty("font.0.canBeDeleted", "false");
        windowsDefaultFonts.setProperty("font.0.0", "arial.ttf");
        windowsDefaultFonts.setProperty("font.0.1", "arialbd.ttf");
        windowsDefaultFonts.setProperty("font.0.2", "ariali.ttf");
        windowsDefaultFonts.setProperty("font.0.3", "arialbi.ttf");

        windowsDefaultFonts.setProperty("font.1", "Courier");
        windowsDefaultFonts.setProperty("font.1.canBeDeleted", "false");
        windowsDefaultFonts.setProperty("font.1.0", "cour.ttf");
        windowsDefaultFonts.setProperty("font.1.1", "courbd.ttf");
        windowsDefaultFonts.setProperty("font.1.2", "couri.ttf");
        windowsDefaultFonts.setProperty("font.1.3", "courbi.ttf");

        windowsDefaultFonts.setProperty("font.2", "Times Roman");
        windowsDefaultFonts.setProperty("font.2.canBeDeleted", "false");
        windowsDefaultFonts.setProperty("font.2.0", "times.ttf");
        windowsDefaultFonts.setProperty("font.2.1", "timesbd.ttf");
        windowsDefaultFonts.setProperty("font.2.2", "timesi.ttf");
        windowsDefaultFonts.setProperty("font.2.3", "timesbi.ttf");

        windowsDefaultFonts.setProperty("font.3", "Garamond");
        windowsDefaultFonts.setProperty("font.3.canBeDeleted", "false");
        windowsDefaultFonts.setProperty("font.3.0", "gara.ttf");
        windowsDefaultFonts.setProperty("font.3.1", "garabd.ttf");
        windowsDefaultFonts.setProperty("font.3.2", "garait.ttf");
        IoUtils.storeProperties(windowsDefaultFonts, "Some windows default fonts to be mapped as pcl fonts", new File(Message.getInputFolder(), "fonts.windows"));
    }
}
