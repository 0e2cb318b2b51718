/*
 * The analyser appends its own promotion and creation rate rows after GCViewer's rows, in this
 * same shape.
 */
package com.dorrerio.diagnosticTools.dto;

/**
 * One row of GCViewer's summary: name, value and unit, as text.
 */
public class GCSummaryBean {
	private String name;
	private String value;
	private String unit;

	public GCSummaryBean(String name, String value, String unit) {
		this.name = name;
		this.value = value;
		this.unit = unit;
	}
}
