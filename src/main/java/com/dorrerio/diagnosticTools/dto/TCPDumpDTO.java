/*
 * Describes one TCP capture job on top of the shared fields in DiagnosticsToolsDTO. It holds the
 * capture settings, the interface name, the file size, a status code and a log list. Each log
 * entry is added through addLogs.
 */
package com.dorrerio.diagnosticTools.dto;

import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;

import java.util.ArrayList;

public class TCPDumpDTO extends DiagnosticsToolsDTO {
  private DiagnosticToolsTCPDumpSettings tcpSettings;
  private String interfaceName;
  private long fileSize;
  /**
   * Status starts at the Error value until a caller sets success explicitly. The log list starts
   * empty rather than null, so addLogs works at once.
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
   * Creates the entry, appends it to the shared list and returns it for further changes. A list
   * passed in earlier through setLogs receives the entry too.
   */
  public LogsDTO addLogs(int level, String user, String msg) {
    LogsDTO log = new LogsDTO(level, user, msg);
    logs.add(log);
    return log;
  }

  public DiagnosticToolsTCPDumpSettings getTcpSettings() {
    return tcpSettings;
  }

  public void setTcpSettings(DiagnosticToolsTCPDumpSettings tcpSettings) {
    this.tcpSettings = tcpSettings;
  }

  public String getInterfaceName() {
    return interfaceName;
  }

  public void setInterfaceName(String interfaceName) {
    this.interfaceName = interfaceName;
  }

  public long getFileSize() {
    return fileSize;
  }

  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  @Override
  public String toString() {
    // Lists only this class's own fields and leaves out those inherited from DiagnosticsToolsDTO.
    // Settings and logs print through their own toString.
    return "TCPDumpDTO [tcpSettings=" + tcpSettings + ", interfaceName=" + interfaceName + ", fileSize=" + fileSize + ", status=" + status + ", logs=" + logs + "]";
  }
}
