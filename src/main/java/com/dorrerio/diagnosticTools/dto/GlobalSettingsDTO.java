/*
 * Holds two temp directories, one for Unix-style paths and one for Windows paths. Each default
 * ends with its platform's separator.
 */
package com.dorrerio.diagnosticTools.dto;

public class GlobalSettingsDTO {
	private String tempPath = "/tmp/";
	private String winTempPath = "C:\\Windows\\Temp\\";

	public String getTempPath() {
		return tempPath;
	}

	public void setTempPath(String tempPath) {
		this.tempPath = tempPath;
	}

	public String getWinTempPath() {
		return winTempPath;
	}

	public void setWinTempPath(String winTempPath) {
		this.winTempPath = winTempPath;
	}

}
