/*
 * Runs external commands in two ways. run drains the child's standard output and error on two
 * threads into separate buffers, so neither pipe fills and blocks it. It then waits for the
 * process and both readers, prints the collected text and returns the exit code. startProcess
 * returns the running Process after starting a thread that reads and discards standard error,
 * leaving standard output to the caller. Start or interrupt failures are logged to the frame and
 * rethrown as RuntimeException.
 */
package com.zalrorel.message.util;

import com.zalrorel.message.MessageMainFrame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ProcessRunner {

    public static int run(String[] cmdArray, MessageMainFrame frame) throws RuntimeException {
        return run(cmdArray, (String[])null, frame);
    }
    
    public static int run(String[] cmdArray, String[] envp, MessageMainFrame frame) throws RuntimeException {
        Process proc;
        try {
            // A null envp, as the two-argument run passes, makes the child inherit this process's
            // environment.
            proc = Runtime.getRuntime().exec(cmdArray, envp);
            //output messages 
            final StringBuilder output = new StringBuilder();
            final Thread outReader;
            {
                outReader = new Thread(new Runnable() {

                    public void run() {
                        InputStream procOut = proc.getInputStream();
                        BufferedReader is = new BufferedReader(new InputStreamReader(procOut));
                        String l = "";
                        while (l != null) {
                            try {
                                // Clearing l before each read means an IOException leaves it null,
                                // so the loop ends instead of retrying a broken stream.
                                l = null;
                                l = is.readLine();
                                // Blank lines are not recorded.
                                if (l != null && !l.isEmpty()) {
                                    output.append(l).append("\n");
                                }
                            } catch (IOException ex) {
                            }
                        }
                    }
                });
                outReader.start();
            }
            final StringBuilder errors = new StringBuilder();
            final Thread errReader;
            {
                //error messages
                errReader = new Thread(new Runnable() {

                    public void run() {

                        InputStream procErr = proc.getErrorStream();
                        BufferedReader es = new BufferedReader(new InputStreamReader(procErr));
                        String l = "";
                        while (l != null) {
                            try {
                                l = null;
                                l = es.readLine();
                                if (l != null && !l.isEmpty()) {
                                    errors.append(l).append("\n");
                                }
                            } catch (IOException ex) {
                            }
                        }
                    }
                });
                errReader.start();
            }
            
            proc.waitFor();
            // Joining both readers after waitFor makes sure every line is in the buffers, and
            // visible to this thread, before they are printed.
            outReader.join();
            errReader.join();
            
            if (output.length()>0){
                System.out.println("Output:\n"+output.toString());
            }
            
            if (errors.length()>0){
                System.err.println("Err:\n"+errors.toString());
            }
            
            return proc.exitValue();
            
        } catch (IOException ex) {
            // frame may be null here; it is only used for logging.
            if (frame!=null){
               frame.logActivityError(ex.getMessage());
            }
            throw new RuntimeException(ex.getMessage(), ex);
        } catch (InterruptedException ex) {
            if (frame!=null){
                frame.logActivityError(ex.toString());
            }
            throw new RuntimeException(ex.toString());
        }
    }

    public static Process startProcess(String[] cmdArray, String generalErrorMessage, MessageMainFrame frame) throws RuntimeException{
        Process proc;
        try {
            proc = Runtime.getRuntime().exec(cmdArray);
            //start thread to read error messages from process
            new Thread(new Runnable() {
                public void run() {
                    // Reading standard error to its end keeps the child from blocking on a full
                    // error pipe while the caller reads only standard output.
                    InputStream procErr = proc.getErrorStream();
                    BufferedReader es = new BufferedReader(new InputStreamReader(procErr));

                    String l = "";
                    while (l != null) {
                        try {
                            l = null;
                            l = es.readLine();
                        } catch (IOException ex) {
                        }
                    }
                }
            }).start();

        } catch (IOException e) {
            // Unlike run, this calls frame without a null check, so callers must pass one.
            frame.logActivityError(generalErrorMessage + " " + e.toString());
            throw new RuntimeException(generalErrorMessage + " " + e.toString());
        }

        return proc;
    }
}
