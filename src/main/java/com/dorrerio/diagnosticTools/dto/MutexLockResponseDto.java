/*
 * Holds the outcome of one lock-analysis session: a session name and id, plus three maps keyed by
 * string. The maps hold lock entries, stack-trace text and blocking-thread entries. It has only
 * getters and setters, and every map stays null until it is set.
 */
package com.dorrerio.diagnosticTools.dto;

import java.util.Map;

public class MutexLockResponseDto {
  private String sessionname;
  private long sessionid;
  /**
   * The three maps are not created here, so a response built without the setters returns null from
   * each getter.
   */
  private Map<String, LockMapDto> lockmap;
  private Map<String, String> stacktracemap;
  private Map<String, BlockingThreadsDto> blockingThreads;

  public String getSessionname() {
    return sessionname;
  }

  public void setSessionname(String sessionname) {
    this.sessionname = sessionname;
  }

  public long getSessionid() {
    return sessionid;
  }

  public void setSessionid(long sessionid) {
    this.sessionid = sessionid;
  }

  public Map<String, LockMapDto> getLockmap() {
    return lockmap;
  }

  public void setLockmap(Map<String, LockMapDto> lockmap) {
    this.lockmap = lockmap;
  }

  public Map<String, String> getStacktracemap() {
    return stacktracemap;
  }

  public void setStacktracemap(Map<String, String> stacktracemap) {
    this.stacktracemap = stacktracemap;
  }

  public Map<String, BlockingThreadsDto> getBlockingThreads() {
    return blockingThreads;
  }

  public void setBlockingThreads(Map<String, BlockingThreadsDto> blockingThreads) {
    this.blockingThreads = blockingThreads;
  }

}
