/*
 * Holds one row of a memory-leak analysis for one object type: its name and an alternate name, its
 * size both raw and in a display unit, its instance count as a number and as text, its share of
 * the heap, and growth and delta values. It only stores values through getters and setters and
 * computes nothing. Callers must keep the raw and unit-converted pairs in step, such as memSize
 * with memorySizeInUnit and deltaSize with deltaSizeInUnit.
 */
package com.dorrerio.diagnosticTools.dto;

public class MemoryLeakAnalyzerDTO {
  private String objName;
  private String objectNameChanged;

  /**
   * Fields marked transient are skipped by Java serialization. A serialized copy keeps
   * memorySizeInUnit, objCount and deltaSizeInUnit but loses memSize, noOfObject, deltaSize and
   * executionTimeOnServer, which come back as 0, null or 0.
   */
  private transient double memSize;

  private double memorySizeInUnit;
  private long objCount;
  private transient String noOfObject;
  private double heapPct;

  /**
   * The growth and delta fields start at zero, so a row whose setters are never called reports no
   * change rather than an unset value.
   */
  private double growthRate = 0.0;
  private long deltaCount = 0L;

  private transient double deltaSize = 0.0;

  private double deltaSizeInUnit = 0.0;

  private transient long executionTimeOnServer;

  public String getObjName() {
    return objName;
  }

  public void setObjName(String objName) {
    this.objName = objName;
  }

  public String getObjectNameChanged() {
    return objectNameChanged;
  }

  public void setObjectNameChanged(String objectNameChanged) {
    this.objectNameChanged = objectNameChanged;
  }

  public double getMemSize() {
    return memSize;
  }

  public void setMemSize(double memSize) {
    this.memSize = memSize;
  }

  public double getMemorySizeInUnit() {
    return memorySizeInUnit;
  }

  public void setMemorySizeInUnit(double memorySizeInUnit) {
    this.memorySizeInUnit = memorySizeInUnit;
  }

  public long getObjCount() {
    return objCount;
  }

  public void setObjCount(long objCount) {
    this.objCount = objCount;
  }

  public String getNoOfObject() {
    return noOfObject;
  }

  public void setNoOfObject(String noOfObject) {
    this.noOfObject = noOfObject;
  }

  public double getHeapPct() {
    return heapPct;
  }

  public void setHeapPct(double heapPct) {
    this.heapPct = heapPct;
  }

  public double getGrowthRate() {
    return growthRate;
  }

  public void setGrowthRate(double growthRate) {
    this.growthRate = growthRate;
  }

  public long getDeltaCount() {
    return deltaCount;
  }

  public void setDeltaCount(long deltaCount) {
    this.deltaCount = deltaCount;
  }

  public double getDeltaSize() {
    return deltaSize;
  }

  public void setDeltaSize(double deltaSize) {
    this.deltaSize = deltaSize;
  }

  public double getDeltaSizeInUnit() {
    return deltaSizeInUnit;
  }

  public void setDeltaSizeInUnit(double deltaSizeInUnit) {
    this.deltaSizeInUnit = deltaSizeInUnit;
  }

  public long getExecutionTimeOnServer() {
    return executionTimeOnServer;
  }

  public void setExecutionTimeOnServer(long executionTimeOnServer) {
    this.executionTimeOnServer = executionTimeOnServer;
  }
  
  @Override
  public String toString() {
    // Prints the transient fields as well, so a log line can show values that a serialized copy of
    // the same object would not carry.
    return "MemoryLeakAnalyzerDTO [objName=" + objName + ", objectNameChanged=" + objectNameChanged + ", memSize=" + memSize + ", memorySizeInUnit=" + memorySizeInUnit + ", objCount=" + objCount
            + ", noOfObject=" + noOfObject + ", heapPct=" + heapPct + ", growthRate=" + growthRate + ", deltaCount=" + deltaCount + ", deltaSize=" + deltaSize + ", deltaSizeInUnit=" + deltaSizeInUnit
            + ", executionTimeOnServer=" + executionTimeOnServer + "]";
  }
}
