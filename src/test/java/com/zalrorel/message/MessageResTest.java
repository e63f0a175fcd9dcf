package com.zalrorel.message;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class MessageResTest {

  // A literal key read from MessageRes: through a bundle field, MessageFormatter/MessageResources,
  // the exit helpers of Message or the addRow helpers of the settings panels.
  // Group 1 is the reader, group 2 the key.
  private static final Pattern READ = Pattern.compile(
      "(\\b(?:bundle|messages|messageBundle|resources|res|KeyStoreHelper|LocalizedMessages)"
      + "\\s*\\.\\s*getString\\(|MessageRes\"[^;]*?\\)\\s*\\.\\s*getString\\("
      + "|formatMessage\\(|MessageResources\\s*\\.\\s*format\\(|exitWithMessage\\(|showFatalAndExit\\("
      + "|addRow\\([^\"()]*)\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*[,)]");
  private static final Pattern LT_BUNDLE = Pattern.compile(
      "(\\w+)\\s*=\\s*ResourceBundle\\.getBundle\\(\\s*\"com\\.zalrorel\\.message\\.client\\.LtMessageRes\"");
  // What precedes a getString whose value is the pattern of a MessageFormat.format call.
  private static final Pattern FORMAT_CALL =
      Pattern.compile("MessageFormat\\s*\\.\\s*format\\(\\s*[\\w.\\s]*$");

  @Test
  void everyKeyTheSourcesReadIsInTheBundle() throws Exception {
    ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes");
    Set<String> missing = new TreeSet<>();
    Set<String> formatted = new TreeSet<>();
    int reads = 0;
    for (Path file : sources("001_com", "002_com", "004_client")) {
      String text = Files.readString(file);
      // Some viewer-side classes hold the LtMessageRes bundle in a variable of their own.
      Matcher lt = LT_BUNDLE.matcher(text);
      String other = lt.find() ? lt.group(1) : null;
      Matcher m = READ.matcher(text);
      while (m.find()) {
        String reader = m.group(1), key = m.group(2).replace("\\'", "'");
        if (other != null && reader.matches(other + "\\s*\\.\\s*getString\\(")) continue;
        reads++;
        if (!bundle.containsKey(key)) missing.add(key + "  (" + file + ")");
        // Read through MessageFormat: directly, or as the pattern of a MessageFormat.format call.
        String before = text.substring(Math.max(0, m.start() - 80), m.start());
        if (reader.startsWith("formatMessage") || reader.startsWith("MessageResources")
            || FORMAT_CALL.matcher(before).find())
          formatted.add(key);
      }
    }
    assertTrue(reads > 1000, "the scan finds the reads");
    assertEquals(Set.of(), missing, "keys read but absent from MessageRes");
    for (String key : bundle.keySet()) {
      String value = bundle.getString(key);
      if (formatted.contains(key))
        assertFalse(value.replace("''", "").contains("'"), "a lone ' hides text in MessageFormat: " + key);
      else if (!key.equals("Missing_folder") && !key.equals("Not_enough_permissions"))
        assertFalse(value.matches("(?s).*\\{\\d\\}.*"), "placeholder in a text never formatted: " + key);
    }
  }

  private static Set<Path> sources(String... folders) throws Exception {
    Set<Path> files = new TreeSet<>();
    for (String folder : folders)
      try (Stream<Path> s = Files.walk(Paths.get(folder, "src/main/java"))) {
        files.addAll(s.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList()));
      }
    return files;
  }
}
