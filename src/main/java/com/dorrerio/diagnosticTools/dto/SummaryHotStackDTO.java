/*
 * Summarizes a thread dump: a thread count, an aggregate count, the time the dump was saved as
 * text, and the list of parsed thread entries.
 */
package com.dorrerio.diagnosticTools.dto;

import java.util.ArrayList;

public class SummaryHotStackDTO {
  private int threadCount;
  private int aggregateCount;
  private String threadDumpSavedTime;
  /**
   * The list stays null until setSummarizedTD runs. The getter returns the stored list itself, not
   * a copy.
   */
  private ArrayList<ThreadDumpParserDTO> summarizedTD;

  public int getThreadCount() {
    return threadCount;
  }

  public void setThreadCount(int threadCount) {
    this.threadCount = threadCount;
  }

  public int getAggregateCount() {
    return aggregateCount;
  }

  public void setAggregateCount(int aggregateCount) {
    this.aggregateCount = aggregateCount;
  }

  public String getThreadDumpSavedTime() {
    return threadDumpSavedTime;
  }

  public void setThreadDumpSavedTime(String threadDumpSavedTime) {
    this.threadDumpSavedTime = threadDumpSavedTime;
  }

  public ArrayList<ThreadDumpParserDTO> getSummarizedTD() {
    return summarizedTD;
  }

  public void setSummarizedTD(ArrayList<ThreadDumpParserDTO> summarizedTD) {
    this.summarizedTD = summarizedTD;
  }
}
