/*
 * Describes one discovered process instance on top of the shared diagnostic fields. It holds its
 * owner, start and CPU time, arguments, log file, home directory, version and status, plus three
 * flags for which access routes are used. Timestamps for discovery, connection and disconnection
 * are also kept. Each field starts at a placeholder instead of null, so a value that is never
 * filled in shows as NA or -1.
 */
package com.dorrerio.diagnosticTools.dto;

public class InstanceDTO extends DiagnosticsToolsDTO {
	/**
	 * Every String field in this class starts as NA, so a field never set prints NA and never
	 * null, as long as no one passes null to a setter.
	 */
	private String owner = "NA";
	private String startTime = "NA";
	private String cpuTime = "NA";
    /**
     * All three access flags start as false, and any number of them may be true at the same time.
     */
    private boolean dtUsingPid = false; //default value
    private boolean dtUsingJMX = false; //default value
    private boolean dtUsingCmd = false; //default value
	private String arguments = "NA";
	private String logFileName = "NA";
	private String ndHome = "NA";
	private String version = "NA";
	/**
	 * These three times start at -1, which marks them as not recorded. Code comparing them must
	 * handle -1 before doing arithmetic.
	 */
	private long discoveryTime = -1;
	private long lastConnectedTime = -1;
	private long lastDisconnectedTime = -1;
	private String status = "NA";


	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getCpuTime() {
		return cpuTime;
	}

	public void setCpuTime(String cpuTime) {
		this.cpuTime = cpuTime;
	}

	/**
	 * These boolean getters use the get prefix instead of is. Code that finds properties by the is
	 * naming pattern will not match them.
	 */
	public boolean getDtUsingPid() {
		return dtUsingPid;
	}

	public void setDtUsingPid(boolean dtUsingPid) {
		this.dtUsingPid = dtUsingPid;
	}

	public boolean getDtUsingJMX() {
		return dtUsingJMX;
	}

	public void setDtUsingJMX(boolean dtUsingJMX) {
		this.dtUsingJMX = dtUsingJMX;
	}

	public boolean getDtUsingCmd() {
		return dtUsingCmd;
	}

	public void setDtUsingCmd(boolean dtUsingCmd) {
		this.dtUsingCmd = dtUsingCmd;
	}

	public String getArguments() {
		return arguments;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public String getNdHome() {
		return ndHome;
	}

	public void setNdHome(String ndHome) {
		this.ndHome = ndHome;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	public long getDiscoveryTime() {
		return discoveryTime;
	}

	public void setDiscoveryTime(long discoveryTime) {
		this.discoveryTime = discoveryTime;
	}

	public long getLastConnectedTime() {
		return lastConnectedTime;
	}

	public void setLastConnectedTime(long lastConnectedTime) {
		this.lastConnectedTime = lastConnectedTime;
	}

	public long getLastDisconnectedTime() {
		return lastDisconnectedTime;
	}

	public void setLastDisconnectedTime(long lastDisconnectedTime) {
		this.lastDisconnectedTime = lastDisconnectedTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Prints the three flags under the labels tdUsingPid, tdUsingJMX and usingCmd instead of their
	 * field names, and quotes the booleans. It leaves out every inherited field.
	 */
	@Override
	public String toString() {
		return "InstanceDTO{" +
				"owner='" + owner + '\'' +
				", startTime='" + startTime + '\'' +
				", cpuTime='" + cpuTime + '\'' +
        ", tdUsingPid='" + dtUsingPid + '\'' +
        ", tdUsingJMX='" + dtUsingJMX + '\'' +
        ", usingCmd='" + dtUsingCmd + '\'' +
				", arguments='" + arguments + '\'' +
				", logFileName='" + logFileName + '\'' +
				", ndHome='" + ndHome + '\'' +
				", version='" + version + '\'' +
				", discoveryTime=" + discoveryTime +
				", lastConnectedTime=" + lastConnectedTime +
				", lastDisconnectedTime=" + lastDisconnectedTime +
				", status='" + status + '\'' +
				'}';
	}
}
