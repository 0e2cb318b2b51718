/*
 * Stand-in for the topology's server: name, address, machine type and instances.
 */
package com.dorrerio.topology.bean;

import java.util.ArrayList;
import java.util.List;

public class ServerDTO {
  private String sName;
  private String serverIP;
  private String machineType;
  private List<InstanceDTO> instances = new ArrayList<InstanceDTO>();

  public ServerDTO(String sName, String serverIP, String machineType) {
    this.sName = sName;
    this.serverIP = serverIP;
    this.machineType = machineType;
  }

  public String getsName() { return sName; }
  public String getServerIP() { return serverIP; }
  public String getMachineType() { return machineType; }
  public List<InstanceDTO> getInstances() { return instances; }
}
