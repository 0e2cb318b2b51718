/*
 * Stand-in for the topology's instance: name, agent type bit mask and process id.
 */
package com.dorrerio.topology.bean;

public class InstanceDTO {
  private String iName;
  private int iType;
  private int pid;

  public InstanceDTO(String iName, int iType, int pid) {
    this.iName = iName;
    this.iType = iType;
    this.pid = pid;
  }

  public String getiName() { return iName; }
  public int getiType() { return iType; }
  public int getPid() { return pid; }
}
