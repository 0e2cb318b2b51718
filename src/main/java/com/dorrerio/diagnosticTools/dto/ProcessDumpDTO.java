/*
 * Describes one process-dump job on top of the shared fields in DiagnosticsToolsDTO. It adds the
 * compression mode, the resulting file size, a status code and a growing list of log entries.
 */
package com.dorrerio.diagnosticTools.dto;

import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;

import java.util.ArrayList;

public class ProcessDumpDTO extends DiagnosticsToolsDTO {
  private String compressedMode;
  private long fileSize;
  /**
   * Status starts at the Error value, so a job that ends before any setStatus call still reports
   * an error.
   */
  private int status = DiagnosticConstants.StatusEnum.Error.getValue();
  private ArrayList<LogsDTO> logs = new ArrayList<LogsDTO>();

  public ArrayList<LogsDTO> getLogs() {
    return logs;
  }

  public void setLogs(ArrayList<LogsDTO> logs) {
    this.logs = logs;
  }

  /**
   * Builds the entry, appends it to the live list and returns it, so the caller can still change
   * the entry that was just added.
   */
  public LogsDTO addLogs(int level, String user, String msg) {
    LogsDTO log = new LogsDTO(level, user, msg);
    logs.add(log);
    return log;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public long getFileSize() {
    return fileSize;
  }

  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }

  public String getCompressedMode() {
    return compressedMode;
  }

  public void setCompressedMode(String compressedMode) {
    this.compressedMode = compressedMode;
  }
}
