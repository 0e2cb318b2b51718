/*
 * An immutable row whose figures are all text, so number formatting is decided by whoever builds
 * it. Gson serializes it under the field names the analyser tests read.
 */
package com.dorrerio.diagnosticTools.dto;

/**
 * One row of the GC cause table: cause, count, average, sum, min and max time.
 */
public class GCLogCmdCauseData {
	private String gcCause;
	private String count;
	private String avgTime;
	private String totalTime;
	private String minTime;
	private String maxTime;

	public GCLogCmdCauseData(String gcCause, String count, String avgTime, String totalTime, String minTime, String maxTime) {
		this.gcCause = gcCause;
		this.count = count;
		this.avgTime = avgTime;
		this.totalTime = totalTime;
		this.minTime = minTime;
		this.maxTime = maxTime;
	}
}
