/*
 * Settings bean for mutex lock sessions: a session overhead, how many top locks to find and a
 * duration for finding them, and caps on lock, thread and stack trace counts. The constructor
 * gives every field a default, so no field reads 0 unless a setter puts it there.
 */
package com.dorrerio.diagnosticTools.dto;

public class DiagnosticToolsMutexLockSettings {

	private int sessionOverhead;
	private int topNmutexlocks;
	private int durTopMutexlocksFind;
	private int maxlockcount;
	private int maxthreadcount;
	private int maxstacktracecount;

	/**
	 * Defaults are overhead 10, top 20 locks, find duration 20, at most 20 locks, and 1000 each
	 * for threads and stack traces. All six are independent of the similarly named fields in
	 * DiagnosticToolsMutexLockAdvDTO.
	 */
	public DiagnosticToolsMutexLockSettings() {
		this.sessionOverhead = 10;
		this.topNmutexlocks = 20;
		this.durTopMutexlocksFind = 20;
		this.maxlockcount = 20;
		this.maxthreadcount = 1000;
		this.maxstacktracecount = 1000;
	}

	public int getSessionOverhead() {
		return sessionOverhead;
	}

	public void setSessionOverhead(int sessionOverhead) {
		this.sessionOverhead = sessionOverhead;
	}

	public int getTopNmutexlocks() {
		return topNmutexlocks;
	}

	public void setTopNmutexlocks(int topNmutexlocks) {
		this.topNmutexlocks = topNmutexlocks;
	}

	public int getDurTopMutexlocksFind() {
		return durTopMutexlocksFind;
	}

	public void setDurTopMutexlocksFind(int durTopMutexlocksFind) {
		this.durTopMutexlocksFind = durTopMutexlocksFind;
	}

	public int getMaxlockcount() {
		return maxlockcount;
	}

	public void setMaxlockcount(int maxlockcount) {
		this.maxlockcount = maxlockcount;
	}

	public int getMaxthreadcount() {
		return maxthreadcount;
	}

	public void setMaxthreadcount(int maxthreadcount) {
		this.maxthreadcount = maxthreadcount;
	}

	public int getMaxstacktracecount() {
		return maxstacktracecount;
	}

	public void setMaxstacktracecount(int maxstacktracecount) {
		this.maxstacktracecount = maxstacktracecount;
	}

	@Override
	public String toString() {
		return "DiagnosticToolsMutexLockSettings [sessionOverhead=" + sessionOverhead + ", topNmutexlocks="
				+ topNmutexlocks + ", durTopMutexlocksFind=" + durTopMutexlocksFind + ", maxlockcount=" + maxlockcount
				+ ", maxthreadcount=" + maxthreadcount + ", maxstacktracecount=" + maxstacktracecount + "]";
	}

}
