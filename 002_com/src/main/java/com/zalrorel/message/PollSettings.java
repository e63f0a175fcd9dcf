/*
 * Holds four polling settings, an every-interval flag with its interval and a run-at flag with its
 * minutes, and moves them to and from a Properties object under keys of the same names, so
 * saveSettings then loadSettings restores each value.
 */
package com.zalrorel.message;

import java.util.Properties;

public class PollSettings
{
	private boolean runEvery;
	private int pollInterval;
	private boolean runAt;
	private int runAtMinutes;

	final public boolean getRunEvery()
	{
		return runEvery;
	}

	final public void setRunEvery(boolean runEvery)
	{
		this.runEvery = runEvery;
	}

	final public int getPollInterval()
	{
		return pollInterval;
	}

	final public void setPollInterval(int pollInterval)
	{
		this.pollInterval = pollInterval;
	}

	final public boolean getRunAt()
	{
		return runAt;
	}

	final public void setRunAt(boolean runAt)
	{
		this.runAt = runAt;
	}

	final public int getRunAtMinutes()
	{
		return runAtMinutes;
	}

	final public void setRunAtMinutes(int runAtMinutes)
	{
		this.runAtMinutes = runAtMinutes;
	}

	public void loadSettings(Properties properties)
	{
    // Concatenating with "" turns a missing key into the text "null", which fails to parse, so a
    // missing or non-numeric value falls back to 600000 (10*60*1000).
    String pollIntervalStr = "" + properties.getProperty("pollInterval");
    try
    {
      pollInterval = Integer.parseInt(pollIntervalStr);
    }
    catch (Exception e)
    {
      pollInterval = 10 * 60 * 1000;
    }
    // runEvery is true unless the value is exactly "false", so a missing key turns it on; runAt is
    // the reverse and needs exactly "true".
    runEvery = !("" + properties.getProperty("runEvery")).equals("false");
    runAt = ("" + properties.getProperty("runAt")).equals("true");
    String runAtMinutesStr = "" + properties.getProperty("runAtMinutes");
    try
    {
      runAtMinutes = Integer.parseInt(runAtMinutesStr);
    }
    catch (Exception e)
    {
      // A missing or bad minutes value becomes 720 (12*60).
      runAtMinutes = 12 * 60;
    }
	}

  public void saveSettings(Properties properties)
  {
    properties.setProperty("pollInterval", pollInterval + "");
    properties.setProperty("runEvery", runEvery + "");

    properties.setProperty("runAt", runAt + "");
    properties.setProperty("runAtMinutes", runAtMinutes + "");
  }
}
