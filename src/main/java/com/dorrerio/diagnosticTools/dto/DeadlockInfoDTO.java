/*
 * Describes one thread's part in a deadlock as four strings: the thread's name, the object it
 * waits on, the object it holds, and who holds the lock. The summary endpoint groups lists of
 * these in a map keyed by string.
 */
package com.dorrerio.diagnosticTools.dto;

public class DeadlockInfoDTO {
	private String threadName;
	private String waitingObject;
	private String lockedObject;
	private String lockedheldBy;
	public String getThreadName() {
		return threadName;
	}
	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}
	public String getWaitingObject() {
		return waitingObject;
	}
	public void setWaitingObject(String waitingObject) {
		this.waitingObject = waitingObject;
	}
	public String getLockedObject() {
		return lockedObject;
	}
	public void setLockedObject(String lockedObject) {
		this.lockedObject = lockedObject;
	}
	public String getLockedheldBy() {
		return lockedheldBy;
	}
	public void setLockedheldBy(String lockedheldBy) {
		this.lockedheldBy = lockedheldBy;
	}

	
}
