/*
 * Keeps one entry's settings in three independent maps that share the same format keys, plus one
 * entry-wide flag. Each setter overwrites the previous value for its format. A format may have an
 * identifier but no suffix or active flag. NameFilterPanel fills and reads these once per format
 * in GatewayConfig.FORMATS.
 */
package com.zalrorel.message.naming;

import java.util.HashMap;

/**
 * Settings per format key: active flag, identifier and suffix. It also holds one flag for the
 * removed gateway (stored as gwRemoved), which starts as false.
 */
public class NameEntry
{
  private final String name;
  private final HashMap<String, Boolean> activeFlags;
  private final HashMap<String, String> identifiers;
  private final HashMap<String, String> suffixes;
  private boolean gatewayRemoved;

  public NameEntry(String name)
  {
    this.name = name;
    activeFlags = new HashMap<String, Boolean>();
    identifiers = new HashMap<String, String>();
    suffixes = new HashMap<String, String>();
  }
  
  public void setGatewayRemoved( boolean flag )
  {
    this.gatewayRemoved = flag;
  }
  
  public boolean isGatewayRemoved()
  {
    return gatewayRemoved;
  }

  public void setActive(String format, boolean active)
  {
    activeFlags.put(format, active);
  }

  public void setIdentifier(String format, String identifier)
  {
    identifiers.put(format, identifier);
  }

  public void setSuffix(String format, String suffix)
  {
    suffixes.put(format, suffix);
  }

  public boolean isActive(String format)
  {
    // Unboxes the stored Boolean, so asking about a format never given to setActive throws
    // NullPointerException instead of returning false.
    return activeFlags.get(format);
  }

  public String getIdentifier(String format)
  {
    return identifiers.get(format);
  }

  public String getSuffix(String format)
  {
    return suffixes.get(format);
  }

  public String[] getIdentifierAndSuffix(String format)
  {
    // Index 0 is the identifier and index 1 the suffix; either element is null when unset for that
    // format.
    return new String[]
    { identifiers.get(format), suffixes.get(format) };
  }

  /**
   * @return the name
   */
  public String getName()
  {
    return name;
  }

}
