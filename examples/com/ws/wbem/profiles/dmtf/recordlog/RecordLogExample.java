package com.ws.wbem.profiles.dmtf.recordlog;

import com.ws.wbem.jserver.JServerTraceProperties;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.XMLFormatter;

/**
 * Lists the log files that the trace settings name (logFileDirectory, logFileName) and prints the
 * fields of each of their records.
 * <p>
 * Arguments: [--sample] [maxRecords]. With --sample, a small log is first written to the log file
 * directory by java.util.logging's XMLFormatter, one record holding an exception. With maxRecords,
 * the consumer says false after that many records of a file, which stops its parsing.
 */
public class RecordLogExample {

  public static void main(String[] args) throws Exception {

    // --sample is recognised only as the first argument, and maxRecords then follows it.
    boolean sample = (args.length > 0) && args[0].equals("--sample");
    int next = sample ? 1 : 0;
    // No count means Long.MAX_VALUE, that is, no limit. A count that is not a number ends the run
    // with NumberFormatException.
    final long maxRecords = (args.length > next) ? Long.parseLong(args[next]) : Long.MAX_VALUE;

    String directory = RecordLogProfileUtils.getLogFileDirectory();
    if (sample) {
      // Written before the listing, so the sample file is among the files read.
      writeSample(directory);
    }

    List<String> files = RecordLogProfileUtils.getLogFiles(directory);
    System.out.println("Log files in " + directory + ": " + files);

    for (String file : files) {
      // A one-slot array, so the anonymous consumer can change it. It is made anew for each file,
      // so the limit counts per file.
      final long[] count = { 0 };
      boolean complete = RecordLogProfileUtils.getLogs(file, new RecordConsumerIF() {
        @Override
        public boolean consumeRecord(String filePath, Record record) {
          System.out.println(filePath + " record " + record.getRecord()
            + "\n  level=" + record.getLevel() + " date=" + record.getDate()
            + " millis=" + record.getMilli() + " sequence=" + record.getSequence()
            + "\n  logger=" + record.getLogger() + " thread=" + record.getThread()
            + " class=" + record.getClassName() + " method=" + record.getMethod()
            + "\n  message=" + record.getMessage()
            + ((null == record.getException()) ? "" : "\n  exception=" + record.getException()));
          // With maxRecords 2, the first record gives 1 < 2 and goes on, and the second gives 2 <
          // 2 and stops. A limit of 0 or less still prints one record.
          return ++count[0] < maxRecords;
        }
      });
      System.out.println(file + ": " + (complete ? "all records read" : "stopped"));
    }

  }

  /**
   * Writes three records beside the server's logs, under a name that accept() takes too: for
   * jserver.xml, jserver.sample.xml.
   */
  private static void writeSample(String directory) throws IOException {

    String name = JServerTraceProperties.getLogFileName();
    // logFileName must contain a dot. Without one, lastIndexOf gives -1 and substring throws.
    int dot = name.lastIndexOf('.');
    File file = new File(directory, name.substring(0, dot) + ".sample" + name.substring(dot));

    // FileHandler cannot create a file in a missing directory.
    new File(directory).mkdirs();
    // This constructor does not append, so an earlier sample is overwritten. A % in the path would
    // be read as a pattern.
    FileHandler handler = new FileHandler(file.getPath());
    handler.setFormatter(new XMLFormatter());

    Logger logger = Logger.getLogger("com.ws.wbem.sample");
    // Keeps the records off the root logger's console output.
    logger.setUseParentHandlers(false);
    logger.addHandler(handler);
    logger.info("Server started");
    logger.log(Level.WARNING, "Indication delivery failed", new IOException("Connection refused"));
    logger.info("Server stopped");
    // Closing writes XMLFormatter's closing tag, without which the file is not complete XML.
    handler.close();

  }

}
