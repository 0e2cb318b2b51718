/*
 * Stand-in for the topology lookup of the collector. Not implemented in the base yet: no servers.
 */
package com.dorrerio.topology.bean;

import java.util.ArrayList;
import java.util.List;

public class TopologyUtils {

  public List<ServerDTO> getServerListFromNDC(int a, String b, String tr, String c, String tier, StringBuffer msg, String d, int e) {
    msg.append("No server found for tier " + tier);
    return new ArrayList<ServerDTO>();
  }

  public static String getInstanceDisplayTypeByBitMask(int iType) {
    return "Java";
  }
}
