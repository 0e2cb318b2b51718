/*
 * Carries the result of one memory-profiling run: its name, id, start time, duration and type, the
 * heap maximum, used and free heap sizes before and after, and four maps keyed by string. The maps
 * hold class totals, top classes, stack-trace lines and stack-trace size and count entries. It is
 * a plain holder with no logic, and its getters hand back the stored objects directly.
 */
package com.dorrerio.diagnosticTools.dto;

import java.util.List;
import java.util.Map;

public class MemoryProfilerResponseDto {
  private String name;
  private long id;
  private long duration;
  private long startTime;
  private long heapMaxSize;
  /**
   * Used and free heap come in before/after pairs, so a caller can take differences such as
   * usedHeapAfter minus usedHeapBefore. Nothing here checks that the two values were taken in the
   * same run.
   */
  private long usedHeapBefore;
  private long usedHeapAfter;
  private long freeHeapBefore;
  private long freeHeapAfter;
  
  private long memoryProfilerType;
  /**
   * None of the four maps is created here. Each stays null until its setter runs, so readers must
   * handle null.
   */
  private Map<String, Long> allClasses;
  private Map<String, MemoryProfTopNClassesDto> topNClasses;
  private Map<String, List<String>> stackTraceElemetMap;
  private Map<String, MemoryProfStackTraceDto> stackTraceSizeCountMap;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getHeapMaxSize() {
    return heapMaxSize;
  }

  public void setHeapMaxSize(long heapMaxSize) {
    this.heapMaxSize = heapMaxSize;
  }

  public long getUsedHeapBefore() {
    return usedHeapBefore;
  }

  public void setUsedHeapBefore(long usedHeapBefore) {
    this.usedHeapBefore = usedHeapBefore;
  }

  public long getUsedHeapAfter() {
    return usedHeapAfter;
  }

  public void setUsedHeapAfter(long usedHeapAfter) {
    this.usedHeapAfter = usedHeapAfter;
  }

  public long getFreeHeapBefore() {
    return freeHeapBefore;
  }

  public void setFreeHeapBefore(long freeHeapBefore) {
    this.freeHeapBefore = freeHeapBefore;
  }

  public long getFreeHeapAfter() {
    return freeHeapAfter;
  }

  public void setFreeHeapAfter(long freeHeapAfter) {
    this.freeHeapAfter = freeHeapAfter;
  }

  /**
   * Returns the stored map itself, so any change made through the returned map alters this
   * response.
   */
  public Map<String, List<String>> getStackTraceElemetMap() {
    return stackTraceElemetMap;
  }

  public void setStackTraceElemetMap(Map<String, List<String>> stackTraceElemetMap) {
    this.stackTraceElemetMap = stackTraceElemetMap;
  }

  public Map<String, MemoryProfTopNClassesDto> getTopNClasses() {
    return topNClasses;
  }

  public void setTopNClasses(Map<String, MemoryProfTopNClassesDto> topNClasses) {
    this.topNClasses = topNClasses;
  }

  public Map<String, MemoryProfStackTraceDto> getStackTraceSizeCountMap() {
    return stackTraceSizeCountMap;
  }

  public void setStackTraceSizeCountMap(Map<String, MemoryProfStackTraceDto> stackTraceSizeCountMap) {
    this.stackTraceSizeCountMap = stackTraceSizeCountMap;
  }

  public long getMemoryProfilerType() {
    return memoryProfilerType;
  }

  public void setMemoryProfilerType(long memoryProfilerType) {
    this.memoryProfilerType = memoryProfilerType;
  }
}
