/*
 * A mutable bean that carries the shared details of one diagnostic action: the target host and
 * process, the requesting user, timing values, the output file location, the tool type, and agent
 * and connection settings. Every member is a plain getter or setter except getWaitTime, which
 * converts units, and toString. Subclasses for heap dumps, JFR recordings and instances add their
 * own fields on top of these. Values pass between callers only through these setters and getters,
 * with no checks on range or null.
 */
package com.dorrerio.diagnosticTools.dto;

import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;

/**
 * Subclasses override toString without calling this one, so fields declared here appear only when
 * this class's own toString runs.
 */
public class DiagnosticsToolsDTO {
	/**
	 * Starts as null rather than an empty string, so callers that read it before setID must handle
	 * null.
	 */
	private String ID = null;
	
	private String tier;
	
	private String serverN;
	
	private String serverip;
	
	private int tr;
	
	private String pid;
	
	private String instance;
	
	private long partition;
	
	private long startTS;
	
	private String fileName;
	
	private String user;
	
	private String modifyBy;
	
	/**
	 * The value is stored in minutes, but getWaitTime reports milliseconds, so a value read back
	 * must not be passed to setWaitTime again.
	 */
	private long waitTime = 5; //wait time always in minutes
	
	private String filePath;
	
	/**
	 * Defaults to StartJFR, so an instance whose type is never set is treated as that tool by any
	 * code that branches on getType.
	 */
	private DiagnosticConstants.DiagnosticToolEnum type = DiagnosticConstants.DiagnosticToolEnum.StartJFR;
	
	/**
	 * Stays null until set, unlike filePath and fileName, which have no initializer but are also
	 * null by default.
	 */
	private String dorrerioServerPath = null;
	
	private String agentType;
	
	private String allowedAgentTypesForDiagTool;
	
	private boolean appAgentEnabled; //agent enable flag
	
	private String tomcatIP;
	
	private int tomcatPort;
	
	private String nodeName;

	private String protocol;
	
	private int masterTR;
	
	private long actualDuration; 
	
	private String triggeredBy;

	private Subject subject;
	
	private String alertId;
	
	private String url;
	
	private String machineType;
	
	public long getActualDuration() {
		return actualDuration;
	}

	public void setActualDuration(long actualDuration) {
		this.actualDuration = actualDuration;
	}

	public int getMasterTR() {
		return masterTR;
	}

	public void setMasterTR(int masterTR) {
		this.masterTR = masterTR;
	}

	public String getModifyBy() {
		return modifyBy;
	}

	public void setModifyBy(String modifyBy) {
		this.modifyBy = modifyBy;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getAgentType() {
		return agentType;
	}

	public void setAgentType(String agentType) {
		this.agentType = agentType;
	}

	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public boolean isAppAgentEnabled() {
		return appAgentEnabled;
	}

	public void setAppAgentEnabled(boolean appAgentEnabled) {
		this.appAgentEnabled = appAgentEnabled;
	}
	
	public String getAllowedAgentTypesForDiagTool() {
		return allowedAgentTypesForDiagTool;
	}

	public void setAllowedAgentTypesForDiagTool(String allowedAgentTypesForDiagTool) {
		this.allowedAgentTypesForDiagTool = allowedAgentTypesForDiagTool;
	}

	public String getServerip() {
		return serverip;
	}

	public void setServerip(String serverip) {
		this.serverip = serverip;
	}
	
	public DiagnosticConstants.DiagnosticToolEnum getType() {
		return type;
	}

	public void setType(DiagnosticConstants.DiagnosticToolEnum type) {
		this.type = type;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getDorrerioServerPath() {
		return dorrerioServerPath;
	}

	public void setDorrerioServerPath(String dorrerioServerPath) {
		this.dorrerioServerPath = dorrerioServerPath;
	}

	
	/**
	 * Multiplies the stored minutes by 60 and then by 1000 in long arithmetic. The default of 5
	 * gives 300000, and setWaitTime(2) makes this return 120000.
	 */
	public long getWaitTime() {
		return waitTime * 60 * 1000;  //convert into milisecond
	}

	/**
	 * Takes minutes, not the milliseconds that getWaitTime returns.
	 */
	public void setWaitTime(long waitTime) {
		this.waitTime = waitTime;
	}

	public String getTier() {
		return tier;
	}

	public void setTier(String tier) {
		this.tier = tier;
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public long getPartition() {
		return partition;
	}

	public void setPartition(long partition) {
		this.partition = partition;
	}

	public long getStartTS() {
		return startTS;
	}

	public void setStartTS(long startTS) {
		this.startTS = startTS;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getServerN() {
		return serverN;
	}

	public void setServerN(String serverN) {
		this.serverN = serverN;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public int getTr() {
		return tr;
	}

	public void setTr(int tr) {
		this.tr = tr;
	}

	public String getTomcatIP() {
		return tomcatIP;
	}

	public void setTomcatIP(String tomcatIP) {
		this.tomcatIP = tomcatIP;
	}

	public int getTomcatPort() {
		return tomcatPort;
	}

	public void setTomcatPort(int tomcatPort) {
		this.tomcatPort = tomcatPort;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public Subject getSubject() {
		return subject;
	}

	public void setSubject(Subject subject) {
		this.subject = subject;
	}

	public String getTriggeredBy() {
		return triggeredBy;
	}

	public void setTriggeredBy(String triggeredBy) {
		this.triggeredBy = triggeredBy;
	}

	public String getAlertId() {
		return alertId;
	}

	public void setAlertId(String alertId) {
		this.alertId = alertId;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMachineType() {
		return machineType;
	}

	public void setMachineType(String machineType) {
		this.machineType = machineType;
	}

	/**
	 * Prints waitTime as the stored minute count, not the millisecond value from getWaitTime.
	 * Unset object fields print as the text null through string concatenation.
	 */
	@Override
	public String toString() {
		return "DiagnosticsToolsDTO [ID=" + ID + ", tier=" + tier + ", serverN="
		    + serverN + ", serverip=" + serverip + ", tr=" + tr + ", pid=" + pid + ", instance=" + instance + ", partition="
		    + partition + ", startTS=" + startTS + ", fileName=" + fileName + ", user=" + user + ", modifyBy=" + modifyBy
		    + ", waitTime=" + waitTime + ", filePath=" + filePath + ", type=" + type + ", dorrerioServerPath="
		    + dorrerioServerPath + ", agentType=" + agentType + ", allowedAgentTypesForDiagTool="
		    + allowedAgentTypesForDiagTool + ", appAgentEnabled=" + appAgentEnabled + ", tomcatIP=" + tomcatIP
		    + ", tomcatPort=" + tomcatPort + ", nodeName=" + nodeName + ", protocol=" + protocol + ", masterTR=" + masterTR
		    + ", actualDuration=" + actualDuration + ", triggeredBy=" + triggeredBy + ", subject=" + subject + ", alertId="
		    + alertId + ", url=" + url + ", machineType=" + machineType + "]";
	}
}
