/*
 * Tests RecordLogProfileUtils against real files written by a FileHandler with the XMLFormatter.
 * writeLog produces a log with a known shape. read feeds every parsed Record to a callback whose
 * boolean answer decides whether parsing goes on, and it reports whether the whole file was
 * walked. The tests check the parsed fields, early stopping, which file names count as logs, and
 * the cut-off of long messages.
 */
package com.ws.wbem.profiles.dmtf.recordlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.XMLFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading the XML logs that java.util.logging's XMLFormatter writes.
 */
class RecordLogProfileUtilsTest {

  /**
   * JUnit creates a fresh directory per test, so the log files of one test never show up in
   * another's listing.
   */
  @TempDir
  Path mDir;

  /** Writes the messages as INFO records, the second one WARNING with an exception. */
  private String writeLog(String name, String... messages) throws IOException {
    // The file name doubles as the logger-name suffix, so each file gets its own logger and no
    // handler lingers from another call.
    String file = mDir.resolve(name).toString();
    FileHandler handler = new FileHandler(file);
    handler.setFormatter(new XMLFormatter());
    Logger logger = Logger.getLogger("test.recordlog." + name);
    // Parent handlers are switched off, so records reach only this file and not the console.
    logger.setUseParentHandlers(false);
    logger.addHandler(handler);
    for (int i = 0; i < messages.length; i++) {
      // Only the second message is a WARNING with an exception; every other index is logged at
      // INFO without one.
      if (i == 1) {
        logger.log(Level.WARNING, messages[i], new IOException("boom"));
      }
      else {
        logger.info(messages[i]);
      }
    }
    // Closing flushes the records and writes the closing tag before the file is parsed; removing
    // the handler keeps a later call on the same logger from writing to a closed handler.
    handler.close();
    logger.removeHandler(handler);
    return file;
  }

  /**
   * complete[0] receives what getLogs returns: true when the whole file was walked, false when the
   * callback stopped it. With stopAfter 1, the first record makes size 1, and 1 < 1 is false, so
   * parsing stops after one record.
   */
  private static List<Record> read(String file, int stopAfter, boolean[] complete) throws Exception {
    List<Record> records = new ArrayList<Record>();
    complete[0] = RecordLogProfileUtils.getLogs(file, (path, record) -> {
      records.add(record);
      return records.size() < stopAfter;
    });
    return records;
  }

  @Test
  void parsesXmlFormatterLogAndStopsOnFalse() throws Exception {
    String file = writeLog("jserver.xml", "started", "failed", "stopped");
    boolean[] complete = new boolean[1];

    List<Record> records = read(file, Integer.MAX_VALUE, complete);
    assertTrue(complete[0]);
    assertEquals(3, records.size());
    Record r = records.get(1);
    // The record field counts positions in the file from 1, so the second record reads "2". The
    // sequence number comes from the logging framework and differs between runs, so it is only
    // checked to be digits.
    assertEquals("2", r.getRecord());
    assertTrue(r.getSequence().matches("\\d+"));
    assertEquals("WARNING", r.getLevel());
    assertEquals("failed", r.getMessage());
    assertEquals("test.recordlog.jserver.xml", r.getLogger());
    assertEquals(getClass().getName(), r.getClassName());
    assertEquals("writeLog", r.getMethod());
    // The exception text is the raw inner XML of the record's exception element, starting with its
    // message and followed by frames such as the writeLog frame with a line number.
    assertTrue(r.getException().startsWith("<message>java.io.IOException: boom</message>"));
    assertTrue(r.getException().matches("(?s).*<frame>\\s*<class>" + getClass().getName()
      + "</class>\\s*<method>writeLog</method>\\s*<line>\\d+</line>\\s*</frame>.*"), r.getException());
    assertEquals("stopped", records.get(2).getMessage());
    // INFO records carry no exception element, so the field stays null.
    assertEquals(null, records.get(2).getException());

    records = read(file, 1, complete);
    assertFalse(complete[0]);
    assertEquals(1, records.size());
  }

  @Test
  void fileNameAndTextLengthRules() throws Exception {
    // These empty files test the name rule: the next assertion expects only jserver.1.xml and
    // jserver.xml to be listed, while trace.xml and jserver.log are left out.
    for (String name : new String[] { "jserver.1.xml", "trace.xml", "jserver.log" }) {
      Files.writeString(mDir.resolve(name), "");
    }
    String longText = "x".repeat(1500);
    String file = writeLog("jserver.xml", longText);

    List<String> files = RecordLogProfileUtils.getLogFiles(mDir.toString());
    // The listing order is not fixed, so it is sorted before being compared.
    files.sort(null);
    assertEquals(List.of(mDir.resolve("jserver.1.xml").toString(), file), files);

    List<Record> records = read(file, Integer.MAX_VALUE, new boolean[1]);
    // A 1500-character message is cut to its first 1024 characters, with "..." appended.
    assertEquals(longText.substring(0, 1024) + "...", records.get(0).getMessage());
  }
}
