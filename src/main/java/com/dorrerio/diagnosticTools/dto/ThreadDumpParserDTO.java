/*
 * Holds one thread parsed from a thread dump: its id, name, priority, state and native id, all
 * kept as text, plus its stack trace in a StringBuffer. Identity rests on the thread id alone, so
 * collections treat two entries with the same id as one thread.
 */
package com.dorrerio.diagnosticTools.dto;

public class ThreadDumpParserDTO {
  private String threadId;
  private String threadName;
  private String priority;
  private String threadState;
  private String nativeId;
  private StringBuffer stackTrace;

  /**
   * Each text field starts as "-", so its getter returns that placeholder rather than null until a
   * setter replaces it. The stack trace is not given a placeholder and stays null.
   */
  public ThreadDumpParserDTO() {
    threadId = "-";
    threadName = "-";
    priority = "-";
    threadState = "-";
    nativeId = "-";
  }

  public String getThreadId() {
    return threadId;
  }

  public void setThreadId(String threadId) {
    this.threadId = threadId;
  }

  public String getThreadName() {
    return threadName;
  }

  public void setThreadName(String threadName) {
    this.threadName = threadName;
  }

  public String getPriority() {
    return priority;
  }

  public void setPriority(String priority) {
    this.priority = priority;
  }

  public String getThreadState() {
    return threadState;
  }

  public void setThreadState(String threadState) {
    this.threadState = threadState;
  }

  public String getNativeId() {
    return nativeId;
  }

  public void setNativeId(String nativeId) {
    this.nativeId = nativeId;
  }

  public StringBuffer getStackTrace() {
    return stackTrace;
  }

  /**
   * The stack trace is stored through setMsgBuff and read through getStackTrace. The buffer is
   * kept by reference, so later appends by the caller show up here.
   */
  public void setMsgBuff(StringBuffer stackTrace) {
    this.stackTrace = stackTrace;
  }

  @Override
  public boolean equals(Object o) {
    // Equal when both thread ids match, whatever the names, states or traces. In a HashSet, two
    // entries with id "12" collapse into one.
    if (!(o instanceof ThreadDumpParserDTO)) return false;
    ThreadDumpParserDTO objThreadDumpParserDTO = (ThreadDumpParserDTO) o;

    if (this.getThreadId().equals(objThreadDumpParserDTO.getThreadId())) return true;
    return false;
  }

  @Override
  public int hashCode() {
    // Matches equals by hashing only the thread id. If the id is set to null, both this method and
    // equals throw NullPointerException.
    return getThreadId().hashCode();
  }
}
