/*
 * The same figures as a cause row, without the cause. The analyser's pause table and concurrent
 * table each hold one such row, serialized by field name.
 */
package com.dorrerio.diagnosticTools.dto;

/**
 * Totals of GC pauses or concurrent phases: count, average, sum, min and max time.
 */
public class GCPauseConcurrentBean {
	private String count;
	private String avgTime;
	private String totalTime;
	private String minTime;
	private String maxTime;

	public GCPauseConcurrentBean(String count, String avgTime, String totalTime, String minTime, String maxTime) {
		this.count = count;
		this.avgTime = avgTime;
		this.totalTime = totalTime;
		this.minTime = minTime;
		this.maxTime = maxTime;
	}
}
