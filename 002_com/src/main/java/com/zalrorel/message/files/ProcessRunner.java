/*
 * Runs external commands and keeps their output pipes drained. runProcess starts the command,
 * reads standard output and standard error on two threads into separate buffers, waits for the
 * process and both threads, logs what was collected and returns the exit code. startProcess
 * instead hands the running process to the caller and drains only its error stream, discarding it.
 * Start failures are reported to the frame when one is given and rethrown as RuntimeException.
 */
package com.zalrorel.message.files;

import com.zalrorel.message.MessageMainFrame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessRunner
{

	private static Logger LOGGER = LoggerFactory.getLogger(ProcessRunner.class);

	/**
	 * Starts a process and checks for its output. Normalizes newlines in the
	 * output and errors.
	 * 
	 * @param cmd the command and its arguments
	 * @param frame receives the error message if the process fails, may be null
	 * @return the process return code
	 */
	public static int runProcess(final String cmd[], MessageMainFrame frame)
	{
		return runProcess(cmd, (String[])null, frame);
	}
	
	/**
	 * A null envp makes the child inherit this process's environment, as Runtime.exec defines.
	 */
	public static int runProcess(final String cmd[], String envp[], MessageMainFrame frame)
    {
        try
        {
			final Process process = Runtime.getRuntime().exec(cmd, envp);

			final StringBuilder output = new StringBuilder();
			// Both pipes are read at the same time, so a child writing a lot to one stream cannot
			// block on a full pipe while the other is being read.
			final Thread outputThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Despite the variable name, this thread reads the child's standard output.
					InputStream errStream = process.getInputStream();
					BufferedReader errReader = new BufferedReader(new InputStreamReader(errStream));
					String line = "";
					while (line != null)
					{
						try
						{
							// block until there is something to read, line != null
							line = null;
							line = errReader.readLine();
							// Empty lines are dropped, and each kept line ends with a single
							// newline.
							if (line != null && !line.isEmpty())
							{
								output.append(line).append("\n");
							}
						}
						catch (IOException e)
						{
							break;
						}
					}
				}
			});
			outputThread.start();

			final StringBuilder errors = new StringBuilder();
			final Thread errorThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					InputStream errStream = process.getErrorStream();
					BufferedReader errReader = new BufferedReader(new InputStreamReader(errStream));
					String line = "";
					while (line != null)
					{
						try
						{
							// block until there is something to read, line != null
							line = null;
							line = errReader.readLine();
							if (line != null && !line.isEmpty())
							{
								errors.append(line).append("\n");
							}
						}
						catch (IOException e)
						{
							break;
						}
					}
				}
			});
			errorThread.start();

			// The joins after waitFor make sure both readers reached end of stream, so the buffers
			// are complete and visible to this thread before they are logged.
			process.waitFor();
			outputThread.join();
			errorThread.join();

			if (output.length() > 0 && LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Output: {}", normalizeNewlines(output.toString()));
			}
			// Standard error is only logged; the return value depends solely on the exit code.
			if (errors.length() > 0)
			{
				LOGGER.error("Err: {}", normalizeNewlines(errors.toString()));
			}

			return process.exitValue();
        }
        catch (IOException e)
        {
        	if (frame != null) {
            	frame.logActivityError(e.getMessage());        		
        	}
        	throw new RuntimeException(e.getMessage(), e);
        }
        catch (InterruptedException e)
        {
        	if (frame != null) {
        		frame.logActivityError(e.toString());
        	}
           throw new RuntimeException(e.toString());
        }
	}

    /**
     * The caller owns the returned process: it must read standard output itself and wait for the
     * exit, since only the error stream is drained here.
     */
    public static Process startProcess(final String cmd[], final String msgPre, MessageMainFrame frame)
    {
        try
        {
            final Process process = Runtime.getRuntime().exec(cmd);
            
            new Thread(new Runnable() {
                @Override
                public void run() {
					InputStream errStream = process.getErrorStream();
					BufferedReader errReader = new BufferedReader(new InputStreamReader(errStream));
					String line = "";
					while (line != null)
					{
						try
						{
							// block until there is something to read, line != null
							line = null;
							line = errReader.readLine();
						}
						catch (IOException e)
						{
							break;
						}
					}
				}
            }).start();

            return process;
        }
        catch (IOException e)
        {
        	// Unlike runProcess, frame is used without a null check here, so it must not be null.
        	frame.logActivityError(msgPre + " " + e.toString());
           throw new RuntimeException(msgPre + " " + e.toString());
        }
    }

	private static String normalizeNewlines(String str)
	{
		if (str == null)
		{
			return null;
		}
		// Both "\r\n" and "\n" become the platform separator, so "a\r\nb" turns into "a\nb" where
		// the separator is "\n".
		return str.replaceAll("\\r?\\n", System.getProperty("line.separator"));
	}
}
