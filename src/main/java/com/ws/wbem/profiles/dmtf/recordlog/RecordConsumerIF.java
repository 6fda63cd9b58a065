package com.ws.wbem.profiles.dmtf.recordlog;

/**
 * Receives the records of a log file, one at a time, as RecordLogProfileUtils parses it.
 */
public interface RecordConsumerIF {

  /**
   * Takes one record.
   * @param filePath The path of the log file the record was read from
   * @param record The record
   * @return true to go on with the next record, false to stop the parsing
   * @throws Exception A failure that stops the parsing as false does
   */
  boolean consumeRecord(String filePath, Record record) throws Exception;

}
