/*
 * Builds, once at class load, a lookup from a character to its glyph name by reading
 * "name;hexcode" lines from the adobeglyphlist.txt resource beside this class. Comment lines and
 * entries that list more than one code are skipped. getGlyphName then answers from that map.
 * printGlyphMapCode reads the same format from a fixed file path and prints Java statements that
 * would fill a map named codeToNameMap.
 */
package com.zalrorel.message.converters.pcl.pdf;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.StringTokenizer;

public class PDFGlyphList
{
  /**
   * Keyed by the char parsed from the hex code; if two lines share a code, the later line's name
   * wins.
   */
  private static HashMap<Character, String> glyphNames = new HashMap<Character, String>();

  static
  {
    LineNumberReader in = null;
    System.out.println('\'' + "\\'" + '\'');
    System.out.println("'\\\\'");
    String line;
    // If the resource is missing, getResourceAsStream returns null and the InputStreamReader
    // constructor throws NullPointerException, which the catch below absorbs, leaving the map
    // empty.
    try
    {
      in = new LineNumberReader(new InputStreamReader(
          PDFGlyphList.class.getResourceAsStream("adobeglyphlist.txt")));

      StringTokenizer tok = null;

      while ((line = in.readLine()) != null)
      {
        if (line.startsWith("#"))
          continue;

        // A line without a ';' makes the second nextToken throw, which ends loading early while
        // keeping the entries read so far.
        tok = new StringTokenizer(line, ";");
        String name = tok.nextToken();
        String code = tok.nextToken();
        // A code field with a space holds several code points, which cannot be keyed by a single
        // char.
        if (code.indexOf(' ') >= 0)
          continue;
        // For example, the code "0041" parses to 65 and is stored under 'A'.
        glyphNames.put(new Character((char) Integer.parseInt(code, 16)), name);
      }
    }
    catch (Exception e)
    {
      // Failures are only printed, so the class still initializes and lookups for unloaded
      // characters return null.
      e.printStackTrace();
    }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (Exception e)
        {
        }
      }
    }

  }

  public static String getGlyphName(char c)
  {
    // Returns null for any character without an entry.
    return glyphNames.get(new Character(c));
  }
  
  /**
   * Reads from a fixed absolute path instead of the classpath resource, and unlike the static
   * loader it lets read and parse exceptions reach the caller.
   */
  public static void printGlyphMapCode( String[] args) throws Exception
  {
    LineNumberReader in = null;
    System.out.println('\'' + "\\'" + '\'');
    System.out.println("'\\\\'");
    String line;
    try
    {
      in = new LineNumberReader(new FileReader(
          "D:/devuser/work.too/pdf converters/adobeglyphlist.txt"));
      StringTokenizer tok = null;

      while ((line = in.readLine()) != null)
      {
        if (line.startsWith("#"))
          continue;

        tok = new StringTokenizer(line, ";");
        String name = tok.nextToken();
        String code = tok.nextToken();
        if (code.indexOf(' ') >= 0)
          continue;
        
        String charRepr;
        // Quote and backslash need escaping inside a Java char literal, and line feed and carriage
        // return cannot be written as unicode escapes, because those escapes are translated before
        // lexing and would break the generated literal across lines.
        if ( code.equals("0027") )
        {
          charRepr = '\'' + "\\'" + '\'';
        }
        else if ( code.equalsIgnoreCase("005C"))
        {
          charRepr = "'\\\\'";
        }
        else if ( code.equalsIgnoreCase("000a"))
        {
          charRepr = "'\\n'";
        }
        else if ( code.equalsIgnoreCase("000d"))
        {
          charRepr = "'\\r'";
        }
        else
        {
          // Any other code becomes a backslash-u escape built from its four hex digits, such as
          // 0041.
          charRepr = "'\\u" + code + "'";
        }
        
        System.out.println("codeToNameMap.put(new Character(" + charRepr + "),\"" + name + "\");" );
      }
    }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (Exception e)
        {
        }
      }
    }

  }

}
