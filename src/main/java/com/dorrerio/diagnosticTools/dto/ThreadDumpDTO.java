/*
 * Describes a thread-dump job that may take several dumps, on top of the shared fields in
 * DiagnosticsToolsDTO. It holds the number of dumps requested, the interval between them, a
 * success counter, a compression flag kept as text, a top-frames value, a status code and a log
 * list.
 */
package com.dorrerio.diagnosticTools.dto;

import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;

import java.util.ArrayList;

public class ThreadDumpDTO extends DiagnosticsToolsDTO {
  /**
   * The compression flag is text and defaults to "0"; the code here never reads it as a number.
   */
  private String isCompressed = "0";
  private String topFrames;

  /**
   * Defaults ask for one dump with zero interval. successCount starts at 0 and can only rise
   * through increaseSuccessCount, because it has no setter.
   */
  private int count = 1;
  private int successCount = 0;
  private long interval = 0;
  private int status = DiagnosticConstants.StatusEnum.Error.getValue();
  private ArrayList<LogsDTO> logs = new ArrayList<LogsDTO>();

  public ArrayList<LogsDTO> getLogs() {
    return logs;
  }

  public void setLogs(ArrayList<LogsDTO> logs) {
    this.logs = logs;
  }

  public LogsDTO addLogs(int level, String user, String msg) {
    LogsDTO log = new LogsDTO(level, user, msg);
    logs.add(log);
    return log;
  }

  public int getSuccessCount() {
    return successCount;
  }

  /**
   * Adds one per call. Comparing the result with getCount tells how many of the requested dumps
   * succeeded: for example, count 3 with two calls here gives 2 of 3.
   */
  public void increaseSuccessCount() {
    this.successCount++;
  }

  public String getIsCompressed() {
    return isCompressed;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public long getInterval() {
    return interval;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public void setInterval(long interval) {
    this.interval = interval;
  }

  public void setIsCompressed(String isCompressed) {
    this.isCompressed = isCompressed;
  }

  public String getTopFrames() {
    return topFrames;
  }

  public void setTopFrames(String topFrames) {
    this.topFrames = topFrames;
  }

  @Override
  public String toString() {
    // Prints only the compression flag and topFrames. Counts, status, logs and inherited fields
    // are left out.
    return "ThreadDumpDTO [isCompressed=" + isCompressed + ", topFrames=" + topFrames + "]";
  }
}
