/*
 * Extends the shared diagnostic request with heap-dump options such as the count, interval,
 * free-heap percentage, timeout and the download, compression and force flags. It also gathers
 * per-request log entries and a success counter while the work runs. Status starts at the Error
 * value, so a request reports failure until something sets it otherwise.
 */
package com.dorrerio.diagnosticTools.dto;

import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;

import java.util.ArrayList;

public class HeapDumpDTO extends DiagnosticsToolsDTO {

	/**
	 * Defaults to the Error status value, so a request whose status is never set still reads as
	 * failed.
	 */
	private int status = DiagnosticConstants.StatusEnum.Error.getValue();

	private long fileSize;

	private boolean backend = false;
	
	private String theme;
	
	private String phdargs;
	
	/**
	 * Together with interval, this sets the defaults for a request that does not override them:
	 * one dump and an interval of 0.
	 */
	private int count = 1;
	
	private long interval = 0;
	
	private int freeHeapPerc = 5; //default = 5

	/**
	 * The flags default to 2 for downloadFile and 0 for isCompressed and forceMode. They are
	 * stored as ints, not booleans, so values other than 0 and 1 are possible.
	 */
	private int downloadFile = 2;
	
	private int isCompressed = 0;
	
	private int forceMode = 0;
	
	/**
	 * Holds 60 unless it is overridden; this class does not state the unit.
	 */
	private long timeout = 60;
	
	/**
	 * Each new instance starts with its own empty list, so one instance never shares logs with
	 * another unless setLogs passes the same list.
	 */
	private ArrayList<LogsDTO> logs = new ArrayList<>();
	/**
	 * There is no setter, so the count only rises by one on each increaseSuccessCount call,
	 * starting from 0 for each instance.
	 */
	private int successCount = 0;

	public void increaseSuccessCount() {
		successCount++;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public ArrayList<LogsDTO> getLogs() {
		return logs;
	}

	/**
	 * Replaces the list reference; later addLogs calls append to the new list, and passing null
	 * makes the next addLogs throw NullPointerException.
	 */
	public void setLogs(ArrayList<LogsDTO> logs) {
		this.logs = logs;
	}

	/**
	 * Builds a LogsDTO from the three arguments, appends it to the current list and returns it, so
	 * the caller can adjust the same entry that is now in the list.
	 */
	public LogsDTO addLogs(int level, String user, String msg) {
		LogsDTO dto = new LogsDTO(level, user, msg);
		this.logs.add(dto);
		return dto;
	}

	public String getPhdargs() {
		return phdargs;
	}

	public void setPhdargs(String phdargs) {
		this.phdargs = phdargs;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * Only hands the value to the parent setter, so it behaves the same as the inherited method.
	 */
	@Override
	public void setPartition(long partition) {
		super.setPartition(partition);
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isBackend() {
		return backend;
	}

	public void setBackend(boolean backend) {
		this.backend = backend;
	}
	
	public int getFreeHeapPerc() {
		return freeHeapPerc;
	}

	public void setFreeHeapPerc(int freeHeapPerc) {
		this.freeHeapPerc = freeHeapPerc;
	}

	public int getDownloadFile() {
		return downloadFile;
	}

	public void setDownloadFile(int downloadFile) {
		this.downloadFile = downloadFile;
	}

	public int getIsCompressed() {
		return isCompressed;
	}

	public void setIsCompressed(int isCompressed) {
		this.isCompressed = isCompressed;
	}
	
	public int getForceMode() {
		return forceMode;
	}

	public void setForceMode(int forceMode) {
		this.forceMode = forceMode;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Lists only the fields declared in this class; inherited fields such as ID and type are left
	 * out. Logs print through the list's own toString.
	 */
	@Override
	public String toString() {
		return "HeapDumpDTO [status=" + status + ", fileSize=" + fileSize + ", backend=" + backend + ", theme=" + theme
				+ ", phdargs=" + phdargs + ", count=" + count + ", interval=" + interval + ", freeHeapPerc="
				+ freeHeapPerc + ", downloadFile=" + downloadFile + ", isCompressed=" + isCompressed + ", forceMode="
				+ forceMode + ", timeout=" + timeout + ", logs=" + logs + ", successCount=" + successCount + "]";
	}

}
