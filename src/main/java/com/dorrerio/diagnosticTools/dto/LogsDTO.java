/*
 * timeStamp is taken in epoch milliseconds when the object is built, and no setter changes it. It
 * therefore records the moment the line was created.
 */
package com.dorrerio.diagnosticTools.dto;

/**
 * One log line of a diagnostic record: its level (LevelEnum value), the user, the message and the
 * time it was added.
 */
public class LogsDTO {
  private int level;
  private String user;
  private String msg;
  private long timeStamp = System.currentTimeMillis();

  public LogsDTO(int level, String user, String msg) {
    this.level = level;
    this.user = user;
    this.msg = msg;
  }
}
