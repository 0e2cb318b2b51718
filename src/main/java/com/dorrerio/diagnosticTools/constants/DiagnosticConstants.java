/*
 * Groups the diagnostic tools' shared constants as nested enums, plus one command string. Most
 * enums map each constant to an int or a String through a final field that the constructor sets
 * and getValue reads. JSON keys and codes therefore come from getValue rather than name(). The key
 * enums supply the field names of records and replies, and the level, status and result enums
 * supply the values stored under them.
 */
package com.dorrerio.diagnosticTools.constants;

public class DiagnosticConstants {

	public static String FLIGHT_COMMAND = "nsi_flight_recorder_int";
	
	public enum LevelEnum {
	    INFO(1), WARNING(2), ERROR(3);

	    private final int value;

	    LevelEnum(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }
	}
	
	public enum StatusCodeEnum {
	    FAIL(500),  
	    SUCCESS(200), 
	    /**
	     * WARNING shares code 200 with SUCCESS, so a caller that reads only getValue cannot tell
	     * the two apart.
	     */
	    WARNING(200); 
	    

	    private final int value;

	    StatusCodeEnum(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }
	}
	
	public enum ResultTypeEnum{
		FAIL, SUCCESS, WARNING
	}
	
	/**
	 * This nested enum is separate from the top-level AgentTypeEnum of the same simple name, so
	 * the imports decide which one a class uses.
	 */
	public enum AgentTypeEnum {
		
		CMON, JAVA, NODEJS, DOTNET, PHP, PYTHON, GO, NA
	}

	public enum DiagnosticToolEnum {

		ThreadDump, HeapDump, ProcessDump, StartJFR, MemoryLeak, MemoryProfiler, MutexLockProfiler, TcpDump, GCAnalyzer, Scheduler;
	}

	public enum StatusEnum {
		/**
		 * Codes 1 to 5 are progress states and 6 to 9 are errors, so a value above 5 marks a
		 * failed run.
		 */
		Running(1),  StillRunning(2), Completed(3), Stopped(4), Copying(5), 
		// error statuses
		Error(6), ErrorCopy(7), ErrorAgentDelete(8), ErrorDorrerioDelete(9);
	

	    private final int value;

	    StatusEnum(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }
	}
	
	public enum JFRJsonKeys {
		operation("operation"), recId("recId"), endTime("endTime"), filePath("filePath"), actualDuration("actualDuration"), fileName("fileName"), dorrerioServerPath("dorrerioServerPath"),
		startTS("startTS"), ID("ID"), duration("duration"), mStatus("mStatus"), fileSize("fileSize"), logs("logs"), status("status");
		
		private final String value;

		JFRJsonKeys(String v) {
			value = v;
		}

		public String getValue() {
			return value;
		}
	}
	
	public enum ResultJson {
		/**
		 * The constant details writes under the JSON key "msg", so ResultJson.details and
		 * ResultJsonKeys.msg produce the same key despite their different names.
		 */
		code("code"), details("msg"), detailedMsg("detailedMsg");
		
		private final String value;

		ResultJson(String v) {
			value = v;
		}

		public String getValue() {
			return value;
		}
	}
	
	public enum ResultJsonKeys {
		msg("msg"), details("details"), status("status");
		
		private final String value;

		ResultJsonKeys(String v) {
			value = v;
		}

		public String getValue() {
			return value;
		}
	}
	
	public enum AlertStatus {
		 SUCCESS("Success"), FAILED("Failed"), PARTIAL("Partial");
		 
		 private final String value;

		 AlertStatus(String v) {
			 value = v;
		 }

		 public String getValue() {
			 return value;
		 }
	}
	
	public enum TriggeredBy {
		 ALERT_MANAGER("Alert Manager");
		 
		 private final String value;

		 TriggeredBy(String v) {
			 value = v;
		 }

		 public String getValue() {
			 return value;
		 }
	}
}
