/*
 * Settings for a TCP dump capture: packet count, memory size, maximum duration, port, extra
 * attributes, a save path, whether an alert triggered it, and units for time and size. There is no
 * constructor, so the ints start at 0, the flag at false and the strings at null until set.
 */
package com.dorrerio.diagnosticTools.dto;

public class DiagnosticToolsTCPDumpSettings {

	private int numPackets;
	private int memorySize;
	private int maxDuration;
	private int port;
	private String addAttributes;
	private String saveFilePath;
	/**
	 * The flag uses an is-prefixed getter, so bean tooling sees a boolean property named
	 * callFromAlert.
	 */
	private boolean callFromAlert;
	/**
	 * The units are kept as separate strings; maxDuration and memorySize are bare numbers that
	 * carry no unit of their own.
	 */
	private String timeUnit;
	private String sizeUnit;
	
	public String getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(String timeUnit) {
		this.timeUnit = timeUnit;
	}

	public String getSizeUnit() {
		return sizeUnit;
	}

	public void setSizeUnit(String sizeUnit) {
		this.sizeUnit = sizeUnit;
	}

	public int getNumPackets() {
		return numPackets;
	}

	public void setNumPackets(int numPackets) {
		this.numPackets = numPackets;
	}

	public int getMemorySize() {
		return memorySize;
	}

	public void setMemorySize(int memorySize) {
		this.memorySize = memorySize;
	}

	public int getMaxDuration() {
		return maxDuration;
	}

	public void setMaxDuration(int maxDuration) {
		this.maxDuration = maxDuration;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getAddAttributes() {
		return addAttributes;
	}

	public void setAddAttributes(String addAttributes) {
		this.addAttributes = addAttributes;
	}

	public String getSaveFilePath() {
		return saveFilePath;
	}

	public void setSaveFilePath(String saveFilePath) {
		this.saveFilePath = saveFilePath;
	}

	public boolean isCallFromAlert() {
		return callFromAlert;
	}

	public void setCallFromAlert(boolean callFromAlert) {
		this.callFromAlert = callFromAlert;
	}

	/**
	 * Prints every field, both unit strings included.
	 */
	@Override
	public String toString() {
		return "DiagnosticToolsTCPDumpSettings [numPackets=" + numPackets + ", memorySize=" + memorySize
				+ ", maxDuration=" + maxDuration + ", port=" + port + ", addAttributes=" + addAttributes
				+ ", saveFilePath=" + saveFilePath + ", callFromAlert=" + callFromAlert + ", timeUnit=" + timeUnit
				+ ", sizeUnit=" + sizeUnit + "]";
	}

}
