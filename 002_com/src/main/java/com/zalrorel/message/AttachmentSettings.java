/*
 * Holds the attachment options and moves them to and from a Properties object under fixed keys.
 * The options are whether attachments are allowed, whether the user is asked for them, a folder
 * path, and whether and how many leading characters are used for matching. save writes all five
 * keys and load reads them back. load also handles older settings that lack the allowAttachments
 * key.
 */
package com.zalrorel.message;

import java.util.Properties;

public class AttachmentSettings
  {
  private boolean allowAttachments;
  private boolean askForAttachments;
  private String attachmentsFolderPath = "";
  private boolean matchFirstNChars;
  /**
   * Stays 0 until load or the setter gives it a value, because a missing or bad key in load leaves
   * it untouched.
   */
  private short noCharsForAttMatching;

  public final boolean isAllowAttachments()
    {
    return allowAttachments;
    }

  public final void setAllowAttachments(boolean allowAttachments)
    {
    this.allowAttachments = allowAttachments;
    }

  public final boolean isAskForAttachments()
    {
    return askForAttachments;
    }

  public final void setAskForAttachments(boolean askForAttachments)
    {
    this.askForAttachments = askForAttachments;
    }

  public final String getAttachmentsFolderPath()
    {
    return attachmentsFolderPath;
    }

  public final void setAttachmentsFolderPath(String attachmentsFolderPath)
    {
    this.attachmentsFolderPath = attachmentsFolderPath;
    }

  public final boolean isMatchFirstNChars()
    {
    return matchFirstNChars;
    }

  public final void setMatchFirstNChars(boolean matchFirstNChars)
    {
    this.matchFirstNChars = matchFirstNChars;
    }

  public final short getNoCharsForAttMatching()
    {
    return noCharsForAttMatching;
    }

  public final void setNoCharsForAttMatching(short noCharsForAttMatching)
    {
    this.noCharsForAttMatching = noCharsForAttMatching;
    }
  
  /**
   * Missing boolean keys read as false and a missing folder key reads as an empty path.
   * noCharsForAttMatching instead keeps its current value when the key is absent or not a valid
   * short, because Short.parseShort throws on null or bad text and the exception is swallowed.
   */
  public void load(Properties cfg)
    {
    setAskForAttachments(Boolean.parseBoolean(cfg.getProperty("askForAttachments", "false")));
    String allowAttachmentsString = cfg.getProperty("allowAttachments");
    if(allowAttachmentsString==null)
      {
      //settings written without the allowAttachments key
      setAllowAttachments(isAskForAttachments());
      // The old askForAttachments value moves into allowAttachments and asking is then forced on.
      // For example, stored askForAttachments=false with no allowAttachments key gives allow=false
      // and ask=true.
      setAskForAttachments(true);
      }
    else
      {
      setAllowAttachments(Boolean.parseBoolean(allowAttachmentsString));
      }
    // Boolean.parseBoolean returns false for null, so a missing key turns first-N-character
    // matching off.
    setMatchFirstNChars(Boolean.parseBoolean(cfg.getProperty("attInSpoolFolderMatchedByFirstNChars")));
    try
      {
      setNoCharsForAttMatching(Short.parseShort(cfg.getProperty("noCharsForAttMatching")));
      }
    catch (Exception ex)
      {
      // keep the previous value
      }
    setAttachmentsFolderPath(cfg.getProperty("attachmentsFolderPath", ""));
    }
  
  public void save(Properties cfg)
    {
    cfg.setProperty("allowAttachments", String.valueOf(isAllowAttachments()));
    cfg.setProperty("askForAttachments", String.valueOf(isAskForAttachments()));
    cfg.setProperty("attInSpoolFolderMatchedByFirstNChars", String.valueOf(isMatchFirstNChars()));
    cfg.setProperty("noCharsForAttMatching", String.valueOf(getNoCharsForAttMatching()));
    cfg.setProperty("attachmentsFolderPath", getAttachmentsFolderPath());
    }
  }
