/*
 * Holds the heap dump tool's single advanced setting, freeHeap, which the constructor sets to 5.
 */
package com.dorrerio.diagnosticTools.dto;

public class DiagnosticToolsHeapDumpAdvDTO {
	private int freeHeap;

	public DiagnosticToolsHeapDumpAdvDTO() {
		this.freeHeap = 5;
	}

	public int getFreeHeap() {
		return freeHeap;
	}

	public void setFreeHeap(int freeHeap) {
		this.freeHeap = freeHeap;
	}
}
