package com.dorrerio.diagnosticTools.dto;

import java.util.List;
import java.util.Map;

/**
 * Lock statistics for one entry. threadbean holds further LockMapDto values keyed by thread id, so
 * the data forms a tree whose depth depends on the caller.
 */
public class LockMapDto {

  private String id;

  /**
   * key will be an Object of class (Class name)
   */
  private String name;

  /**
   * value will be count of objects created
   */
  private Long count;

  /**
   * Time in ms of total time blocked
   */
  private Long totalBlockTime;

  /**
   * Time in ms of total time waited
   */
  private Long totalWaitTime;

  /**
   * Key will be the thread id
   */
  private Map<String, LockMapDto> threadbean;
  
  /**
   * Key will be the trace id
   */
  private Map<String, StackTraceBeanDto> stacktracebean;

  private List<Long> graph;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * count and both time totals are boxed Longs and stay null until set. Unboxing an unset one into
   * a long throws NullPointerException.
   */
  public Long getCount() {
    return count;
  }

  public void setCount(Long count) {
    this.count = count;
  }

  public Long getTotalBlockTime() {
    return totalBlockTime;
  }

  public void setTotalBlockTime(Long totalBlockTime) {
    this.totalBlockTime = totalBlockTime;
  }

  public Long getTotalWaitTime() {
    return totalWaitTime;
  }

  public void setTotalWaitTime(Long totalWaitTime) {
    this.totalWaitTime = totalWaitTime;
  }

  /**
   * Both maps and the graph list are stored and returned as the same references, and stay null
   * until set.
   */
  public Map<String, LockMapDto> getThreadbean() {
    return threadbean;
  }

  public void setThreadbean(Map<String, LockMapDto> threadbean) {
    this.threadbean = threadbean;
  }

  public Map<String, StackTraceBeanDto> getStacktracebean() {
    return stacktracebean;
  }

  public void setStacktracebean(Map<String, StackTraceBeanDto> stacktracebean) {
    this.stacktracebean = stacktracebean;
  }

  public List<Long> getGraph() {
    return graph;
  }

  public void setGraph(List<Long> graph) {
    this.graph = graph;
  }
}
