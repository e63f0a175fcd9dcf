/*
 * Base bundle with the English text for each interface key. getBundle falls back to it when no
 * bundle for the locale exists, and MessageFormat fills in the {0} placeholders.
 */
package com.zalrorel.message.client;

import java.util.ListResourceBundle;

public class LtMessageRes extends ListResourceBundle
{
  static final Object[][] contents = new String[][]
  {
    {"Archive", "Archive"},
    {"Server", "Server"},
    {"Port", "Port"},
    {"Ok", "Ok"},
    {"jButtonCancel_Text", "Cancel"},
    {"Language", "Language"},
    {"Connecting", "Connecting"},
    {"Updating_jar", "Updating jar {0}"},
    {"Checking_jar", "Checking {0}"},
    {"Connection_rejected", "Connection rejected"},
    {"Checking_version", "Checking version"},
    {"Version_ok", "Version ok"},
    {"Loading_archive", "Loading archive..."},
    {"Invalid_port_number", "Invalid port number"},
    {"Archive_port", "Archive port"},
  };

  public Object[][] getContents()
  {
    return contents;
  }
}
