/*
 * Accepts only non-directory files, matching their names case-insensitively. When prefix and
 * suffix are both empty, it accepts everything except names matching both exclude parts. Otherwise
 * it requires the non-empty include parts and ignores the exclude settings. setPrefix and
 * setSuffix must be called before accept, because a null prefix or suffix throws
 * NullPointerException.
 */
package com.zalrorel.message.naming;

import java.io.File;
import java.io.FileFilter;

public class NameFileFilter implements FileFilter
{
  private String prefix;
  private String suffix;
  private String excludePrefix;
  private String excludeSuffix;

  public void setPrefix(String prefix)
  {
    this.prefix = prefix;
  }

  public void setSuffix(String suffix)
  {
    this.suffix = suffix;
  }

  public void setExcludePrefix(String excludePrefix)
  {
    this.excludePrefix = excludePrefix;
  }

  public void setExcludeSuffix(String excludeSuffix)
  {
    this.excludeSuffix = excludeSuffix;
  }

  public boolean accept(File pathname)
  {
    if (pathname.isDirectory())
    {
      return false;
    } else
    {
      String name = pathname.getName().toLowerCase();

      if (prefix.equals("") && suffix.equals(""))
      {
        // Exclusion needs both parts set; if either is null, every file passes. With "tmp" and
        // ".bak", "tmp1.bak" is rejected but "tmp1.txt" is kept.
        if (excludePrefix == null || excludeSuffix == null)
        {
          return true;
        } else
        {
          return !(name.startsWith(excludePrefix.toLowerCase()) && name
              .endsWith(excludeSuffix.toLowerCase()));
        }
      } else if (prefix.equals(""))
      {
        return name.endsWith(suffix.toLowerCase());
      } else if (suffix.equals(""))
      {
        return name.startsWith(prefix.toLowerCase());
      } else
      {
        // For example, prefix "inv" and suffix ".pdf" accept "INV_01.PDF", because both sides are
        // lower-cased.
        return name.startsWith(prefix.toLowerCase())
            && name.endsWith(suffix.toLowerCase());
      }
    }
  }
}
