/*
 * Stand-in for the data collector's information: test run, master test run, node name, Tomcat
 * address and master flag of this node, from the system properties dc.testRun, dc.masterTr,
 * dc.nodeName (default: the host name), dc.isMaster (default: true).
 */
package pac1.Bean;

import java.net.InetAddress;

public class DCInfoDTO {

  private static final DCInfoDTO instance = new DCInfoDTO();

  private String testRun = System.getProperty("dc.testRun");
  private String masterTr = System.getProperty("dc.masterTr");
  private String nodeName = System.getProperty("dc.nodeName", hostName());
  private boolean master = Boolean.parseBoolean(System.getProperty("dc.isMaster", "true"));
  private String tomcatIP;
  private int tomcatPort;

  public static DCInfoDTO getInstance() {
    return instance;
  }

  private static String hostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      return "localhost";
    }
  }

  public String getTestRun() {
    return testRun;
  }

  public String getMasterTr() {
    return masterTr;
  }

  public void setMasterTr(String masterTr) {
    this.masterTr = masterTr;
  }

  public String getNodeName() {
    return nodeName;
  }

  public boolean isMaster() {
    return master;
  }

  public void setTomcatIP(String tomcatIP) {
    this.tomcatIP = tomcatIP;
  }

  public void setTomcatPort(int tomcatPort) {
    this.tomcatPort = tomcatPort;
  }
}
