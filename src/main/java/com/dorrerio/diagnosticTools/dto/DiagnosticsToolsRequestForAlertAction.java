/*
 * There are only setters: Gson writes the three private fields by reflection. The alert tests
 * expect them in declaration order: alertId, msg, status.
 */
package com.dorrerio.diagnosticTools.dto;

/**
 * Body of the callback posted to the Alert Manager when a triggered diagnostic ends.
 */
public class DiagnosticsToolsRequestForAlertAction {
  private String alertId;
  private String msg;
  private String status;

  public void setAlertId(String alertId) {
    this.alertId = alertId;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public void setStatus(String status) {
    this.status = status;
  }
}
