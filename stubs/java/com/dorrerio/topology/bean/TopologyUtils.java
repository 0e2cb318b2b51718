/*
 * Stand-in for the topology lookup through the collector: this machine is the one server of any
 * tier (named by its host name), and its local JVMs, as nsi_get_java_instances lists them, are
 * its instances, each with a Java agent (type bit 1).
 */
package com.dorrerio.topology.bean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class TopologyUtils {

  public static final int JAVA_AGENT = 1;

  public List<ServerDTO> getServerListFromNDC(int a, String b, String tr, String c, String tier, StringBuffer msg, String d, int e) {
    List<ServerDTO> servers = new ArrayList<ServerDTO>();
    try {
      ServerDTO server = new ServerDTO(InetAddress.getLocalHost().getHostName(), "127.0.0.1", "Linux");
      Process process = new ProcessBuilder("bash", "-c", "nsi_get_java_instances").start();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        String line = reader.readLine();
        while ((line = reader.readLine()) != null) {
          String[] fields = line.split("\\|");
          if (fields.length >= 13)
            server.getInstances().add(new InstanceDTO(fields[10], JAVA_AGENT, Integer.parseInt(fields[0])));
        }
      }
      servers.add(server);
    } catch (Exception ex) {
      msg.append("Error in getting the servers of tier " + tier + ": " + ex);
    }
    return servers;
  }

  public static String getInstanceDisplayTypeByBitMask(int iType) {
    return (iType & JAVA_AGENT) != 0 ? "Java" : "NA";
  }
}
