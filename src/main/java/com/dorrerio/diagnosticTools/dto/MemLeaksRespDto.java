/*
 * Carries a session name and id along with a map of per-class memory-leak details for that
 * session. The map is stored and returned by reference, and stays null until
 * setTopNMemoryleakClass is called.
 */
package com.dorrerio.diagnosticTools.dto;

import java.util.Map;

public class MemLeaksRespDto {

  private String sessionname;
  
  private String sessionid;
  
  /**
   * key will be top n Memory leak class name
   */
  private Map<String, MemLeaksTopNClassDto> topNMemoryleakClass;

  public String getSessionname() {
    return sessionname;
  }

  public void setSessionname(String sessionname) {
    this.sessionname = sessionname;
  }

  public String getSessionid() {
    return sessionid;
  }

  public void setSessionid(String sessionid) {
    this.sessionid = sessionid;
  }

  public Map<String, MemLeaksTopNClassDto> getTopNMemoryleakClass() {
    return topNMemoryleakClass;
  }

  public void setTopNMemoryleakClass(Map<String, MemLeaksTopNClassDto> topNMemoryleakClass) {
    this.topNMemoryleakClass = topNMemoryleakClass;
  }
  
  
}
