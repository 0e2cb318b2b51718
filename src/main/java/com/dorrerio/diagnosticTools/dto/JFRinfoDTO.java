/*
 * Extends the shared diagnostic request with details of a JFR recording: the recording id,
 * duration, end time, file size, overwrite and multiple-recording settings, and status and
 * operation codes. Like the heap-dump request, it collects LogsDTO entries through addLogs while
 * the work runs.
 */
package com.dorrerio.diagnosticTools.dto;

import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;

import java.util.ArrayList;

public class JFRinfoDTO extends DiagnosticsToolsDTO{
	
	private long fileSize;
	
	/**
	 * overwrite defaults to 0 and multipleRecording to 1; both are int flags, not booleans.
	 */
	private int overwrite = 0;
	
	private String recId = null;
	
	private int multipleRecording = 1;
	
	/**
	 * duration is kept as text, while endTime is a long, so comparing them needs parsing.
	 */
	private String duration;
	
	private long endTime;

	/**
	 * status and operation both start at the Error status value, so both read as failed until a
	 * caller sets them.
	 */
	private int status = DiagnosticConstants.StatusEnum.Error.getValue();
	
	private int operation = DiagnosticConstants.StatusEnum.Error.getValue();
	
	private ArrayList<LogsDTO> logs = new ArrayList<>();

	public ArrayList<LogsDTO> getLogs() {
		return logs;
	}

	public void setLogs(ArrayList<LogsDTO> logs) {
		this.logs = logs;
	}
	/**
	 * Creates the entry, appends it to the current list and returns it; if setLogs has put null in
	 * place of the list, this throws NullPointerException.
	 */
	public LogsDTO addLogs(int level, String user, String msg)
	{
		LogsDTO dto = new LogsDTO(level, user, msg);
		this.logs.add(dto);
		return dto;
	}	
	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public int getMultipleRecording() {
		return multipleRecording;
	}

	public void setMultipleRecording(int multipleRecording) {
		this.multipleRecording = multipleRecording;
	}

	public JFRinfoDTO()
	{
		
	}
	
	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public int getOverwrite() {
		return overwrite;
	}

	public void setOverwrite(int overwrite) {
		this.overwrite = overwrite;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getRecId() {
		return recId;
	}

	public void setRecId(String recId) {
		this.recId = recId;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * Prints only this class's fields and leaves out every inherited value, such as ID and type.
	 */
	@Override
	public String toString() {
		return "JFRinfoDTO [fileSize=" + fileSize + ", overwrite=" + overwrite + ", recId=" + recId + ", multipleRecording="
		    + multipleRecording + ", duration=" + duration + ", endTime=" + endTime + ", status=" + status + ", operation="
		    + operation + ", logs=" + logs + "]";
	}
	
	
}
