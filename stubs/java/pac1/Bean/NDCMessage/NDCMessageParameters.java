/*
 * Stand-in for the collector's message parameters: the holder of one message to an application
 * agent.
 */
package pac1.Bean.NDCMessage;

import java.util.HashMap;

public class NDCMessageParameters {
  private String tierName;
  private String serverName;
  private String instanceName;
  private String version;
  private String connection;
  private String ndMsgName;
  private String bodyContentType;
  private String headerContentType;
  private long timeOut;
  private String agentType;
  private HashMap<String, String> customHeaderList = new HashMap<String, String>();
  private String reqBody;

  public String getTierName() { return tierName; }
  public void setTierName(String tierName) { this.tierName = tierName; }
  public String getServerName() { return serverName; }
  public void setServerName(String serverName) { this.serverName = serverName; }
  public String getInstanceName() { return instanceName; }
  public void setInstanceName(String instanceName) { this.instanceName = instanceName; }
  public void setVersion(String version) { this.version = version; }
  public void setConnection(String connection) { this.connection = connection; }
  public String getNdMsgName() { return ndMsgName; }
  public void setNdMsgName(String ndMsgName) { this.ndMsgName = ndMsgName; }
  public void setBodyContentType(String bodyContentType) { this.bodyContentType = bodyContentType; }
  public void setHeaderContentType(String headerContentType) { this.headerContentType = headerContentType; }
  public long getTimeOut() { return timeOut; }
  public void setTimeOut(long timeOut) { this.timeOut = timeOut; }
  public void setAgentType(String agentType) { this.agentType = agentType; }
  public HashMap<String, String> getCustomHeaderList() { return customHeaderList; }
  public void setCustomHeaderList(HashMap<String, String> customHeaderList) { this.customHeaderList = customHeaderList; }
  public String getReqBody() { return reqBody; }
  public void setReqBody(String reqBody) { this.reqBody = reqBody; }
}
