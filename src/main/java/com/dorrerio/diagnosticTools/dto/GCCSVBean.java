/*
 * Holds one garbage-collection event as text: start and end timestamps, memory before, after and
 * in total, the collector type and cause, the duration and the bytes reclaimed. It also holds a
 * min time, a max time and a cause count. Every field except the count is a String, so no parsing
 * or unit conversion happens here.
 */
package com.dorrerio.diagnosticTools.dto;

public class GCCSVBean {
	
	/**
	 * This constant is only read by the static getSerialversionuid, which therefore always returns
	 * 1.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Takes nine Strings in a fixed order, so arguments given in the wrong order still compile.
	 * minTime, maxTime and countGCCause are not parameters; they stay null, null and 0 until their
	 * setters are called.
	 */
	public GCCSVBean(String initialTimeStamp, String initialMemory, String totalMemory, String gcType, String gcCause, String finalTimeStamp, String finalMemory, String time, String reclaimedByte)
	{
		this.initialTimeStamp = initialTimeStamp;
		this.initialMemory = initialMemory;
		this.totalMemory = totalMemory;
		this.gcType = gcType;
		this.gcCause = gcCause;
		this.finalTimeStamp = finalTimeStamp;
		this.finalMemory = finalMemory;
		this.time = time;
		this.minTime = minTime;
		this.maxTime = maxTime;
		this.countGCCause = countGCCause;
		this.reclaimedByte = reclaimedByte; 
	}
	private String initialTimeStamp;
	private String initialMemory;
	private String totalMemory;
	private String gcType;
	private String gcCause;
	private String finalTimeStamp;
	private String finalMemory;
	private String time;
	private String minTime;
	private String maxTime;
	/**
	 * The only numeric field; it changes only through setCountGCCause.
	 */
	private int countGCCause;
	private String reclaimedByte;
	
	public String getInitialTimeStamp() {
		return initialTimeStamp;
	}
	public void setInitialTimeStamp(String initialTimeStamp) {
		this.initialTimeStamp = initialTimeStamp;
	}
	public String getInitialMemory() {
		return initialMemory;
	}
	public void setInitialMemory(String initialMemory) {
		this.initialMemory = initialMemory;
	}
	public String getTotalMemory() {
		return totalMemory;
	}
	public void setTotalMemory(String totalMemory) {
		this.totalMemory = totalMemory;
	}
	public String getGcType() {
		return gcType;
	}
	public void setGcType(String gcType) {
		this.gcType = gcType;
	}
	public String getGcCause() {
		return gcCause;
	}
	public void setGcCause(String gcCause) {
		this.gcCause = gcCause;
	}
	public String getFinalTimeStamp() {
		return finalTimeStamp;
	}
	public void setFinalTimeStamp(String finalTimeStamp) {
		this.finalTimeStamp = finalTimeStamp;
	}
	public String getFinalMemory() {
		return finalMemory;
	}
	public void setFinalMemory(String finalMemory) {
		this.finalMemory = finalMemory;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getMinTime() {
		return minTime;
	}
	public void setMinTime(String minTime) {
		this.minTime = minTime;
	}
	public String getMaxTime() {
		return maxTime;
	}
	public void setMaxTime(String maxTime) {
		this.maxTime = maxTime;
	}
	public int getCountGCCause() {
		return countGCCause;
	}
	public void setCountGCCause(int countGCCause) {
		this.countGCCause = countGCCause;
	}
	public String getReclaimedByte() {
		return reclaimedByte;
	}
	public void setReclaimedByte(String reclaimedByte) {
		this.reclaimedByte = reclaimedByte;
	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	
}
