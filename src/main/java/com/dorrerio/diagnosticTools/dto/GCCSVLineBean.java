/*
 * A write-only holder: every value stays as the text read from the CSV. Gson serializes the
 * private fields directly, so no getters are needed.
 */
package com.dorrerio.diagnosticTools.dto;

/**
 * One chart point from GCViewer's CSV: time stamp, used and total heap, pause, GC type and cause.
 */
public class GCCSVLineBean {
	private String timeStamp;
	private String used;
	private String total;
	private String pause;
	private String gcType;
	private String gcCause;

	public GCCSVLineBean(String timeStamp, String used, String total, String pause, String gcType, String gcCause) {
		this.timeStamp = timeStamp;
		this.used = used;
		this.total = total;
		this.pause = pause;
		this.gcType = gcType;
		this.gcCause = gcCause;
	}
}
