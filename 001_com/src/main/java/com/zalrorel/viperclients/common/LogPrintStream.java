/*
 * Wraps a PrintStream so that printed text can also be copied into a daily numbered file, and
 * stamps each line written through println with the current time and, when enabled, the thread
 * name. The file stream and the thread flag are static and shared by every instance. startFileLog
 * opens the file at most once per run, and printing works with or without it.
 */
package com.zalrorel.viperclients.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// adds ability to start persistent file-only log
public class LogPrintStream extends PrintStream {
    
    /**
     * Null until startFileLog succeeds; volatile so that printing threads see the file stream once
     * it is set.
     */
    private static volatile PrintStream logStream; 
    private static boolean threadNamesEnabled; 


    public LogPrintStream(PrintStream s) {
        super(s);
        
    }
    
    public static void setIncludeThread(boolean enable) {
        threadNamesEnabled = enable;
    }

    public static synchronized void startFileLog(String fileName, String header) {
        if (logStream != null) {
            return;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);
            String pattern = "Log-" + format.format(calendar.getTime()) + "-";
            int patternLen = pattern.length();
            int num = 0;
            File dir = new File(fileName);
            // fileName names the directory to scan; listFiles returns null when it is not a
            // readable directory, which ends in the catch below. Example: with Log-<day>-1.txt and
            // Log-<day>-3.txt present for today, num ends at 3 and the new file is number 4.
            for (File f : dir.listFiles()) {
                String name = f.getName();
                if (name.startsWith(pattern)) {
                    int fileNum = Integer.parseInt(name.substring(patternLen, name.indexOf(".txt")));
                    if (fileNum > num) {
                        num = fileNum; //newest log file
                    }
                }
            }
            fileName = pattern + (++num) + ".txt";
            File file = new File(dir, fileName);
            // Auto-flush is on, so each println reaches the file right away.
            logStream = new PrintStream(new FileOutputStream(file), true);
            logStream.println(header);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Can not start file log");
        }
    }
    
    
    @Override
    public void print(String s) {
        super.print(s);
        if (logStream != null)
            logStream.print(s);       
    }
    
    /**
     * The console copy carries the timestamp and the optional thread name; this method itself
     * writes only a line terminator to the file.
     */
    @Override
    public void println(String s) {
        super.println(decorate(s));
        if (logStream != null)
            logStream.println();       
    }
    
    @Override
    public void print(Object o) {
        super.print(o);
        if (logStream != null)
            logStream.print(o);       
    }
    
    @Override
    public void println(Object o) {
        super.println(decorate(o));
        if (logStream != null)
            logStream.println();       
    }
    
    /**
     * Example: with thread names on, printing hello from thread main gives the Date's toString,
     * then [main], then hello.
     */
    private static String decorate (Object s) {
        return new Date() + " "
               + (threadNamesEnabled ? ("[" +Thread.currentThread().getName() + "] ") : "") 
               + s;
    }
}
