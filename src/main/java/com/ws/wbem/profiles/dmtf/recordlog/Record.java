package com.ws.wbem.profiles.dmtf.recordlog;

/**
 * One record of an XML log file: the text of its elements, as RecordLogProfileUtils reads them.
 * A field whose element is missing stays null.
 */
public class Record {

  /**
   * Every field holds the element's text as read, unparsed, so the record number, the milliseconds
   * and the sequence stay strings.
   */
  private String mRecord;
  private String mLevel;
  private String mDate;
  private String mThread;
  private String mLogger;
  private String mMilli;
  private String mMethod;
  private String mSequence;
  private String mClass;
  private String mMessage;
  private String mException;

  /**
   * @return The 1-based number of the record in its file
   */
  public String getRecord() {
    return mRecord;
  }

  public void setRecord(String record) {
    mRecord = record;
  }

  public String getLevel() {
    return mLevel;
  }

  public void setLevel(String level) {
    mLevel = level;
  }

  public String getDate() {
    return mDate;
  }

  public void setDate(String date) {
    mDate = date;
  }

  public String getThread() {
    return mThread;
  }

  public void setThread(String thread) {
    mThread = thread;
  }

  public String getLogger() {
    return mLogger;
  }

  public void setLogger(String logger) {
    mLogger = logger;
  }

  /**
   * @return The time of the record in milliseconds since the epoch
   */
  public String getMilli() {
    return mMilli;
  }

  public void setMilli(String milli) {
    mMilli = milli;
  }

  public String getMethod() {
    return mMethod;
  }

  public void setMethod(String method) {
    mMethod = method;
  }

  public String getSequence() {
    return mSequence;
  }

  public void setSequence(String sequence) {
    mSequence = sequence;
  }

  /**
   * @return The name of the class that logged the record (getClass() is Object's)
   */
  public String getClassName() {
    return mClass;
  }

  /**
   * This is named setClass to pair with getClassName, because Object.getClass is final and cannot
   * be overridden as a getter.
   */
  public void setClass(String className) {
    mClass = className;
  }

  public String getMessage() {
    return mMessage;
  }

  public void setMessage(String message) {
    mMessage = message;
  }

  /**
   * @return The message and stack frames of the logged exception, in their XML element form
   */
  public String getException() {
    return mException;
  }

  public void setException(String exception) {
    mException = exception;
  }

}
