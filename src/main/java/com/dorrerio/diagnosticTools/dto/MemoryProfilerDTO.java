/*
 * Adds profiling fields and a log list to the common diagnostic record. The log list starts empty,
 * so addLogs can append to a newly built record without a null check. Only some fields have
 * accessors, and Gson fills or writes the rest directly.
 */
package com.dorrerio.diagnosticTools.dto;

import java.util.ArrayList;

/**
 * A memory or mutex lock profiling session. duration is in seconds, endTime in milliseconds as
 * text.
 */
public class MemoryProfilerDTO extends DiagnosticsToolsDTO {
  private String name;
  private String duration;
  /**
   * Kept as text, so nothing in this class parses or checks it.
   */
  private String endTime;
  private String configuration;
  private int status;
  private ArrayList<LogsDTO> logs = new ArrayList<LogsDTO>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDuration() {
    return duration;
  }

  public void setEndTime(String endTime) {
    this.endTime = endTime;
  }

  public String getConfiguration() {
    return configuration;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  /**
   * Entries are appended in call order. Each entry takes its time stamp when built, so list order
   * and times agree. The entry is returned so the caller can refer to it.
   */
  public LogsDTO addLogs(int level, String user, String msg) {
    LogsDTO log = new LogsDTO(level, user, msg);
    logs.add(log);
    return log;
  }
}
