/*
 * Finds the record log directory and its log files from the trace settings, then reads each file
 * as XML with SAX and turns every record element into a Record that goes to a RecordConsumerIF.
 * getLogs runs parseDocument, which feeds startElement, characters and endElement on one instance.
 * startElement resets the text buffer and opens a new Record or exception buffer, characters fills
 * the buffer, and endElement copies the text into the current Record or, inside an exception
 * element, into exception markup. A record element must open before its child fields close.
 */
package com.ws.wbem.profiles.dmtf.recordlog;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.JServerTraceProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.wbem.WBEMException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An instance made with no arguments serves only as the file name filter for getLogFiles; one made
 * with a path and consumer is the SAX handler for that single file, since its fields hold the
 * state of one parse.
 */
public final class RecordLogProfileUtils extends DefaultHandler implements FilenameFilter {

  private static final String REPLACE_VALUE = "{0}";
    
  /**
   * Used when no directory is configured: the current directory with a trailing separator.
   */
  private static final String DEFAULT_DIR = "." + File.separator;

  public static final String JSERVER_PROP_FILE = "jserver.properties";
  public static final String JSERVER_TRACE_FILE = "jservertrace.properties";

  private static final String ERR_LOG_FILE_NOT_FOUND = "Unable to locate log file directory: ";
  public static final String PROCESSING_RECORDS_STOPPED = "Processing records stopped.";
  
  /**
   * Get the record log file directory.
   * @return The path of the record log file directory, if it cannot be determined, return the current directory
   */
  protected static
  String getLogFileDirectory() throws WBEMException {


    // A configured value such as {0}/logs becomes the server base directory followed by /logs; a
    // value without the placeholder is returned unchanged.
    String logFileDirectory =
      JServerTraceProperties.getLogFileDirectory();
    
    if (null != logFileDirectory) {
      if (logFileDirectory.contains(REPLACE_VALUE)) {
        logFileDirectory = logFileDirectory.replace(REPLACE_VALUE, JServerProperties.getBasedir());
      }
    }
    else {
      logFileDirectory = DEFAULT_DIR;
    }

    return logFileDirectory;
    
  }
  
  /**
   * Returns full paths of the entries that accept lets through, each built as directory, separator
   * and name, so logs and jserver0.log give logs/jserver0.log on Unix; a null or empty directory
   * yields null, not an empty list, and a missing one throws with its canonical path.
   */
  protected static
  List<String> getLogFiles(String logFileDirectory) throws Exception {
    
    List<String> logFilesList = null;
    
    if ((null != logFileDirectory) && (!logFileDirectory.isEmpty())) {
      File logs = new File(logFileDirectory);
      if (logs.exists() == false) {
        throw new Exception(ERR_LOG_FILE_NOT_FOUND + logs.getCanonicalPath());
      }

      RecordLogProfileUtils recordLogProfileUtils = new RecordLogProfileUtils();

      String[] files = logs.list(recordLogProfileUtils);
      logFilesList = new ArrayList<String>(files.length);
      
      for (String file : files) {
        logFilesList.add(logFileDirectory + File.separator + file);
      }
    }

    return logFilesList;
    
  }

  /**
   * True means the whole file was read; false means parsing ended early on a parse error or on a
   * consumer failure or refusal. A null consumer raises WBEMException before any reading.
   */
  protected static
  boolean getLogs(String filePath, RecordConsumerIF recordConsumer) throws WBEMException {

    return (new RecordLogProfileUtils(filePath, recordConsumer)).parseDocument();

  }

  protected static
  String getRecordLogClassName() {
    return JServerSettings.replaceSchemaClassName("WS_JRecordLog");
  }
  
  protected static
  String getSchemaName() {
    return JServerProperties.getSchemaName();
  }
  
  private String mFilePath;
  private RecordConsumerIF mRecordConsumer;
  private Record mTempRecord;
  /**
   * One-based number of the current record; startElement raises it when a record opens and
   * endElement stores it as the record number.
   */
  private long mRecordCounter = 0;
  private StringBuffer mTextBuffer;
  /**
   * Non-null only between the start and end of an exception element; while set, message, class,
   * method, frame and line text is gathered here as markup instead of going into Record fields.
   */
  private StringBuffer mExceptionBuffer = null;

  
  private
  RecordLogProfileUtils() {

  }

  private
  RecordLogProfileUtils(String filePath, RecordConsumerIF recordConsumer) throws WBEMException {

    mFilePath = filePath;
    mRecordConsumer = recordConsumer;
    
    if (null == mRecordConsumer) {
      throw new WBEMException("Invalid RecordConsumerIF passed in");
    }
    
  }
  
  /**
   * Accepts a name that contains the configured log file name minus its last extension and ends
   * with that extension: for jserver.log, jserver0.log passes and jserver0.log.1 fails. A
   * configured name with no dot makes substring throw, so every file is rejected.
   */
  @Override
  public boolean accept(File directory,
                        String filename) {
      
      boolean result = false;
      
      try {
        // Compose the file name criteria from the properties file.
        String logFileName = JServerTraceProperties.getLogFileName();
        
        // Strip off the file extension and use it as part of the validation
        // of the filename.
        String nameBase = logFileName.substring(0, logFileName.lastIndexOf('.'));
        String nameExtension = logFileName.substring(logFileName.lastIndexOf('.'), logFileName.length());
        
        // The file name must contain the file name as specified in the
        // properties file and the extension must match.
        result =  ((filename.contains(nameBase)) && (filename.endsWith(nameExtension)));  
        
      }
      catch (Exception e) {
        // An error rejects the file.
      }
      
      return result;

  }
  
  /**
   * SAX may split one text node over several calls, so chunks are appended and capped at 1024
   * characters, with ... added when cut: holding 1000 characters, a 50-character chunk adds 24 and
   * then ..., giving 1027, and the 1027 check drops every later chunk.
   */
  @Override
  public void characters(char[] ch,
                         int start,
                         int length) throws SAXException {

    if (mTextBuffer.length() < 1027) {
    
      int remaining = 1024 - mTextBuffer.length();
      
      String addData = new String(ch, start,
        ((length > remaining) ? remaining : length));
      
      mTextBuffer.append(addData);
      
      if (length > remaining) {
        mTextBuffer.append("...");
      }
      
    }
    
  }

  @Override
  public void endElement(String nameSpaceURI,
                         String localName,
                         String qualifiedName) throws SAXException {

    if (qualifiedName.equalsIgnoreCase("record")) {
      
      // The number is set when the record closes, from the count startElement raised when it
      // opened.
      mTempRecord.setRecord(String.valueOf(mRecordCounter)); 
      
      // A false return and any consumer exception both leave as a SAXException, which stops the
      // parse and makes parseDocument return false.
      try {
        if (mRecordConsumer.consumeRecord(mFilePath, mTempRecord) == false) {
          throw new SAXException(new Exception(PROCESSING_RECORDS_STOPPED));
        }
      }
      catch (Exception e) {
        throw new SAXException(new Exception("Error on consuming record."));
      }

    }
    else if (qualifiedName.equalsIgnoreCase("level")) {
      
      mTempRecord.setLevel(mTextBuffer.toString());
    
    }
    else if (qualifiedName.equalsIgnoreCase("date")) {
      
      mTempRecord.setDate(mTextBuffer.toString());
    
    }
    else if (qualifiedName.equalsIgnoreCase("thread")) {
      
      mTempRecord.setThread(mTextBuffer.toString());
    
    }
    else if (qualifiedName.equalsIgnoreCase("logger")) {
      
      mTempRecord.setLogger(mTextBuffer.toString());
  
    }
    else if (qualifiedName.equalsIgnoreCase("millis")) {
      
      mTempRecord.setMilli(mTextBuffer.toString());
 
    }
    else if (qualifiedName.equalsIgnoreCase("method")) {
      
      if (null != mExceptionBuffer) {
        mExceptionBuffer.append(mTextBuffer.toString() + "</method>");
      }
      else {
        mTempRecord.setMethod(mTextBuffer.toString());
      }

    }
    else if (qualifiedName.equalsIgnoreCase("sequence")) {
      
      mTempRecord.setSequence(mTextBuffer.toString());
  
    }
    else if (qualifiedName.equalsIgnoreCase("class")) {
      
      if (null != mExceptionBuffer) {
        mExceptionBuffer.append(mTextBuffer.toString() + "</class>");
      }
      else {
        mTempRecord.setClass(mTextBuffer.toString());
      }
         
    }
    else if (qualifiedName.equalsIgnoreCase("message")) {
      
      if (null != mExceptionBuffer) {
        mExceptionBuffer.append(mTextBuffer.toString() + "</message>");
      }
      else {
        mTempRecord.setMessage(mTextBuffer.toString());
      }
      
    }
    else if (qualifiedName.equalsIgnoreCase("exception")) {
      
      // Storing the markup and clearing the buffer sends later message, class and method text to
      // the Record again.
      mTempRecord.setException(mExceptionBuffer.toString());
      
      mExceptionBuffer = null;
      
    }
    else if (qualifiedName.equalsIgnoreCase("frame")) {

      mExceptionBuffer.append("\n</frame>");
      
    }
    else if (qualifiedName.equalsIgnoreCase("line")) {

      mExceptionBuffer.append(mTextBuffer.toString() + "</line>");

    }
    
  }
  
  /**
   * Returns true when the whole file is read and false on any SAXException; other failures, such
   * as a missing file or parser setup error, become a CIM_ERR_FAILED WBEMException.
   */
  public boolean parseDocument() throws WBEMException {

    boolean result = true;

    try {
      
      SAXParserFactory spf = SAXParserFactory.newInstance();
      SAXParser parser = spf.newSAXParser();
      XMLReader reader = parser.getXMLReader();
      
      File file = new File(mFilePath);
  
      // DTD loading, validation and external entities are switched off, so the parser reads
      // nothing beyond the log file itself.
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); 
      reader.setFeature("http://xml.org/sax/features/validation", false);
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      
      // Reset the record counter, it is uses as the 'record num'.
      mRecordCounter = 0;
      
      parser.parse(file, this);

    }
    catch (SAXException se) {
      // If there was an error or the SAXException was cause processing was stopped
      // by the RecordConsumerIF interface
      if (se.getMessage().equals(PROCESSING_RECORDS_STOPPED)) {
        result = false;
      }
      else {
        result = false;
      }
    }
    catch (Exception e) {
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, e.getMessage());
    }

    return result;
    
  }
  
  @Override
  public void startElement(String nameSpaceURI,
                           String localName,
                           String qualifiedName,
                           Attributes attrs) throws SAXException {
    
    // Each element starts with an empty buffer, so endElement sees only the text read since the
    // latest start tag.
    mTextBuffer = new StringBuffer();

    // A fresh Record per record element drops all fields of the previous one.
    if (qualifiedName.equalsIgnoreCase("record")) {
      // Increment the record counter
      ++mRecordCounter;
      
      mTempRecord = new Record();
    }
    else if (qualifiedName.equalsIgnoreCase("exception")) {
      
      mExceptionBuffer = new StringBuffer();
      
    }
    else if (qualifiedName.equalsIgnoreCase("message")) {
      
      if (null != mExceptionBuffer) {
        mExceptionBuffer.append("<message>");
      }
      
    }
    else if (qualifiedName.equalsIgnoreCase("class")) {
   
      if (null != mExceptionBuffer) {
        mExceptionBuffer.append("\n<class>");
      }
      
    }
    else if (qualifiedName.equalsIgnoreCase("method")) {

      if (null != mExceptionBuffer) {
        mExceptionBuffer.append("\n<method>");
      }

    }
    else if (qualifiedName.equalsIgnoreCase("frame")) {
      
      mExceptionBuffer.append("\n<frame>");
      
    }
    else if (qualifiedName.equalsIgnoreCase("line")) {

      mExceptionBuffer.append("\n<line>");

    }
  }
    
}
