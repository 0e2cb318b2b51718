/*
 * Both lists are handed out by reference, so callers can append to them directly or replace them
 * through the setters. The class keeps no link between their sizes. A caller that reads state i
 * together with trace i must add to both lists together. StringBuffer lets a trace grow line by
 * line.
 */
package com.dorrerio.diagnosticTools.dto;

import java.util.ArrayList;

/**
 * One thread followed across several thread dumps: its state and stack trace in each dump.
 */
public class ThreadDumpStatisticsOBJ {
  private String threadId;
  private String threadName;
  private String nativeId;
  private ArrayList<String> threadStateList = new ArrayList<String>();
  private ArrayList<StringBuffer> stackTraceList = new ArrayList<StringBuffer>();

  public void setThreadId(String threadId) {
    this.threadId = threadId;
  }

  public void setThreadName(String threadName) {
    this.threadName = threadName;
  }

  public void setNativeId(String nativeId) {
    this.nativeId = nativeId;
  }

  public ArrayList<String> getThreadStateList() {
    return threadStateList;
  }

  public void setThreadStateList(ArrayList<String> threadStateList) {
    this.threadStateList = threadStateList;
  }

  public ArrayList<StringBuffer> getstackTraceList() {
    return stackTraceList;
  }

  public void setStackTraceList(ArrayList<StringBuffer> stackTraceList) {
    this.stackTraceList = stackTraceList;
  }
}
