/*
 * Checked exception for a PostScript file that lacks the page structure the splitter needs.
 */
package com.zalrorel.message.files;

public class PsParseException extends Exception {
  public PsParseException(String msg) {
    super(msg);
  }
}
