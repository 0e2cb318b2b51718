/*
 * Advanced memory profiler settings: a frequency, a stack trace depth, a cap on the number of
 * stack traces, and include and exclude class filters.
 */
package com.dorrerio.diagnosticTools.dto;

public class DiagnosticToolsMemoryProfilerAdvDTO {
	private int frequency;
	private int stackTraceDepth;
	private int maxStackTraceCount;
	private String includeClass;
	private String excludeClass;

	/**
	 * Defaults are frequency 20, depth 50 and at most 1000 stack traces. The include and exclude
	 * filters start as empty strings rather than null, so they can be read without a null check.
	 */
	public DiagnosticToolsMemoryProfilerAdvDTO() {
		this.frequency = 20;
		this.stackTraceDepth = 50;
		this.maxStackTraceCount = 1000;
		this.includeClass = "";
		this.excludeClass = "";
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public int getStackTraceDepth() {
		return stackTraceDepth;
	}

	public void setStackTraceDepth(int stackTraceDepth) {
		this.stackTraceDepth = stackTraceDepth;
	}

	public int getMaxStackTraceCount() {
		return maxStackTraceCount;
	}

	public void setMaxStackTraceCount(int maxStackTraceCount) {
		this.maxStackTraceCount = maxStackTraceCount;
	}

	public String getIncludeClass() {
		return includeClass;
	}

	public void setIncludeClass(String includeClass) {
		this.includeClass = includeClass;
	}

	public String getExcludeClass() {
		return excludeClass;
	}

	public void setExcludeClass(String excludeClass) {
		this.excludeClass = excludeClass;
	}

}
