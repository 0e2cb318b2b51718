/*
 * Stand-in for the topology lookup through the collector: this machine is the one server of any
 * tier (named by its host name), and its local JVMs, as nsi_get_java_instances lists them, are
 * its instances, each with a Java agent (type bit 1).
 */
package com.dorrerio.topology.bean;

import com.dorrerio.cavmon.client.AdminServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TopologyUtils {

  public static final int JAVA_AGENT = 1;

  public List<ServerDTO> getServerListFromNDC(int a, String b, String tr, String c, String tier, StringBuffer msg, String d, int e) {
    List<ServerDTO> servers = new ArrayList<ServerDTO>();
    try {
      ServerDTO server = new ServerDTO(InetAddress.getLocalHost().getHostName(), "127.0.0.1", "Linux");
      ByteArrayOutputStream list = new ByteArrayOutputStream();
      new AdminServer(0, null, tier, null, null, AdminServer.DEFAULT_BOUND_MODE, null, -1, msg, true)
          .runCommand("nsi_get_java_instances", new PrintStream(list, true));
      for (String line : list.toString(StandardCharsets.UTF_8).split("\n")) {
        String[] fields = line.split("\\|");
        if (fields.length >= 13 && fields[0].matches("\\d+"))
          server.getInstances().add(new InstanceDTO(fields[10], JAVA_AGENT, Integer.parseInt(fields[0])));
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
