/*
 * Advanced mutex lock settings: caps on thread count and stack trace count, plus a frequency. The
 * constructor sets them to 1000, 1000 and 20.
 */
package com.dorrerio.diagnosticTools.dto;

public class DiagnosticToolsMutexLockAdvDTO {
	private int maxThreadCount;
	private int maxStackTraceCount;
	private int frequency;

	public DiagnosticToolsMutexLockAdvDTO() {
		this.maxThreadCount = 1000;
		this.maxStackTraceCount = 1000;
		this.frequency = 20;
	}

	public int getMaxThreadCount() {
		return maxThreadCount;
	}

	public void setMaxThreadCount(int maxThreadCount) {
		this.maxThreadCount = maxThreadCount;
	}

	public int getMaxStackTraceCount() {
		return maxStackTraceCount;
	}

	public void setMaxStackTraceCount(int maxStackTraceCount) {
		this.maxStackTraceCount = maxStackTraceCount;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

}
