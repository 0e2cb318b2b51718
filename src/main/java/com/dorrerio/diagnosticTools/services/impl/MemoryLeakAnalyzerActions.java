/*
 * Builds a memory-leak report by comparing two per-class heap snapshots. startMemoryLeak parses an
 * earlier snapshot file into a map keyed by object name. It then runs the nsi_memory_leakage_int
 * command through AdminServer to write a fresh snapshot to a temp file, and parses that file the
 * same way. For each name found in both, it derives growth rate, delta count and delta size with
 * the calculate methods; every row gets sizes converted by convertInUnit and a readable type from
 * convertObjectTypeInJavaFormat. The result is a JSON map of rows, error text, the new file path
 * and its read time.
 */
package com.dorrerio.diagnosticTools.services.impl;

import com.dorrerio.cavmon.client.AdminServer;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;
import com.dorrerio.diagnosticTools.dto.DiagnosticsToolsDTO;
import com.dorrerio.diagnosticTools.dto.MemoryLeakAnalyzerDTO;
import com.dorrerio.diagnosticTools.services.DiagnosticRecordsService;
import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pac1.Bean.Config;
import pac1.Bean.rptUtilsBean;

public class MemoryLeakAnalyzerActions  extends DiagnosticRecordsService{
	private static final Logger logger = LogManager.getLogger(MemoryLeakAnalyzerActions.class);
	/**
	 * Column positions in a whitespace-split snapshot row: 0 no-object field, 1 object count, 2
	 * memory size, 3 object name.
	 */
	private static final transient int IDX_OBJECT_NAME = 3;
	private static final transient int IDX_MEM_SIZE = 2;
	private static final transient int IDX_OBJECT_COUNT = 1;
	private static final transient int IDX_NO_OBJECT = 0;
	protected int tr = -1;
	/**
	 * Starts at 5, so every debugLevel > 0 guard passes unless the value is changed.
	 */
	protected int debugLevel = 5;
	protected Gson gson = new Gson();	

	public MemoryLeakAnalyzerActions(int tr, DiagnosticConstants.DiagnosticToolEnum diagnosticToolEnum)
	{
		this.tr = tr;	
		// The inherited records name gets "_" plus tr appended, so each tr value gets its own
		// name.
		this.CAV_DIAGNOSTICS_TOOL_RECORDS = this.CAV_DIAGNOSTICS_TOOL_RECORDS + "_" + tr; 
		this.diagnosticToolEnum = diagnosticToolEnum;
	}
	
	/**
	 * Returns JSON with listData, errorMsg, fileName and firstExecutionTime; failures do not throw
	 * but leave text in errorMsg, and rows already parsed stay in listData.
	 */
	public String startMemoryLeak(DiagnosticsToolsDTO diagnosticToolsDto, String firstExecutionTime) {
		
	if (debugLevel > 0) 
			logger.info("Starting Memory Leak. Test run:{} Tier Name:{} Server Name:{} User:{} File Name:{} ", diagnosticToolsDto.getTr(), diagnosticToolsDto.getTier(), diagnosticToolsDto.getServerN(), diagnosticToolsDto.getUser(), diagnosticToolsDto.getFileName());

	    /* here we pick data with mem size and count */
		String fileName = "";
		String strCmd = "";
	    String strArgs = "";
	    // Collects every failure text and is returned as errorMsg, so an empty buffer means no
	    // failure was recorded.
	    StringBuffer errMsg = new StringBuffer();
	    long timeAfterExecution = 0;
	    PrintStream printStream = null;
	    ArrayList<MemoryLeakAnalyzerDTO> objectInfoList = new ArrayList<MemoryLeakAnalyzerDTO>();
	    try {
	    	
			HashMap<String,MemoryLeakAnalyzerDTO> aggMap = new HashMap <String,MemoryLeakAnalyzerDTO> ();	
			String serverName = diagnosticToolsDto.getServerN();
			String testRun = String.valueOf(diagnosticToolsDto.getTr());
			String userName = diagnosticToolsDto.getUser();
			
			//First time data
	    	String fileName_first = diagnosticToolsDto.getFileName();
	    	Vector vecOutput_first  = new Vector();
	    	long currentTimeStamp = System.currentTimeMillis();
	    	// The new snapshot is written to this path; the same path is built again for the
	    	// output stream, read back after the command and returned as fileName.
	    	fileName =  Config.getWorkPath() + "/webapps/netstorm/temp/server" + serverName + "" + currentTimeStamp + ".info";
	    	if (debugLevel > 0) 
	    		logger.info("FileName:{} First File Name:{} ", fileName, diagnosticToolsDto.getFileName());
	    	
	    	// Without an earlier file aggMap stays empty, so no row gets deltas or a growth rate.
	    	if(fileName_first != null && !fileName_first.equals("")) {
	    		if (debugLevel > 0) 
		    		logger.info("Reading first memory leak data...");
	    		vecOutput_first = rptUtilsBean.readFileInVector(fileName_first);
	    		if( null != vecOutput_first && vecOutput_first.size() > 0) {
	    			// The last row carries the total memory in the size column, the denominator
	    			// for heap percentage; a non-numeric value there aborts the whole call through
	    			// the outer catch.
	    			String[] finalRow = vecOutput_first.get(vecOutput_first.size() - 1).toString().split("\\s+");
	    			double totalMemorySize = Double.parseDouble(finalRow[IDX_MEM_SIZE]);
	    			
	    			// Rows 1 to size-2 hold object entries; row 0 and the total row are skipped,
	    			// and rows with a single token are ignored.
	    			for(int i = 1; i < vecOutput_first.size() - 1; i++) {
	    				  String[] splittedValues = vecOutput_first.get(i).toString().split("\\s+");	//it will split records based on whitespace of any length
	    			      
	    			      if ( splittedValues.length > 1) {
	    			    	  MemoryLeakAnalyzerDTO dto = new MemoryLeakAnalyzerDTO();
	    			    	  dto.setObjName(splittedValues[IDX_OBJECT_NAME]);
	    			    	  dto.setObjectNameChanged(convertObjectTypeInJavaFormat(dto.getObjName()));	//It will change the object name format from jni to java
	    			          dto.setMemSize(Double.parseDouble(splittedValues[IDX_MEM_SIZE])); 	//Converting String to Double
	    			          dto.setMemorySizeInUnit(convertInUnit(dto.getMemSize(), "MB"));
	    			          dto.setObjCount(Long.parseLong(splittedValues[IDX_OBJECT_COUNT]));	//Converting String to Long
	    			          dto.setNoOfObject(splittedValues[IDX_NO_OBJECT]);
	    			          // Share of total heap: a 2097152 entry against an 8388608 total
	    			          // gives 25.0 before rounding.
	    			          dto.setHeapPct(rptUtilsBean.convNumberTo3DigitDecimal((Double.parseDouble(splittedValues[IDX_MEM_SIZE]) * 100.0)/totalMemorySize));
	    			          // firstExecutionTime must be numeric whenever a first file is given;
	    			          // otherwise the parse failure skips the command entirely.
	    			          dto.setExecutionTimeOnServer(Long.parseLong(firstExecutionTime));
	    			          // A repeated object name keeps only its last row.
	    			          aggMap.put(dto.getObjName(), dto);
	    			      }
	    			}
	    		}
	        }
	    	strCmd = "nsi_memory_leakage_int";    	
	    	// Wait time comes from netstorm.execution.waitTime, default 300; e.g. test run 12, pid
	    	// 4567 and user admin give "nsi_memory_leakage_int -t 12 -p 4567 -u admin -w 300".
	    	String waitTime = Config.getIntValue("netstorm.execution.waitTime", "300");
	    	strArgs = " -t " + testRun + " -p " + diagnosticToolsDto.getPid() + " -u " + userName + " -w " + waitTime;
	    	Vector vecOutput = new Vector();
	    	strCmd +=strArgs;
	    	if (debugLevel > 0) 
	    		logger.info("Executing command:{} ", strCmd);
	    	
	    	StringBuffer outMsg = new StringBuffer();
	    	AdminServer adminServer = null;
	        FileOutputStream out = null;
	        
	        out = new FileOutputStream(Config.getWorkPath() + "/webapps/netstorm/temp/server" + diagnosticToolsDto.getServerN() + currentTimeStamp + ".info");
	        if (debugLevel > 0) 
	        	logger.info("Output file path:{} ", Config.getWorkPath() + "/webapps/netstorm/temp/server" + diagnosticToolsDto.getServerN() + currentTimeStamp + ".info");
	        printStream = new PrintStream(out);
	    	// The connection uses the DTO's tier, server IP and name plus the inherited ndcIP and
	    	// ndcPort; messages land in outMsg, which becomes the error text if the command fails.
	    	adminServer = new AdminServer(diagnosticToolsDto.getTr(), null, diagnosticToolsDto.getTier(), diagnosticToolsDto.getServerip(), diagnosticToolsDto.getServerN(), AdminServer.DEFAULT_BOUND_MODE, ndcIP, ndcPort, outMsg, true);
	    	// Command output goes through printStream into the temp file that is read back below.
	    	boolean result = adminServer.runCommand(strCmd, printStream);
	    	if (debugLevel > 0) 
	    		logger.info("Command execution status:{} ", result);				    	
	    	if(result) { //execution success;
	    		vecOutput = rptUtilsBean.readFileInVector(fileName);
	    		// This read time, not the command start, is stamped on each new row and returned
	    		// as firstExecutionTime; it stays 0 if the command fails.
	    		timeAfterExecution = System.currentTimeMillis();
	    		if(vecOutput != null && vecOutput.size() > 0) {
	    			// Output whose first line starts with "error" in any case is copied line by
	    			// line into errMsg instead of being parsed.
	    			if(((String)vecOutput.get(0)).toLowerCase().startsWith("error")){
	    				logger.error("Error: {}", vecOutput.get(0));
	    				for(int i = 0; i < vecOutput.size(); i++) 
	    					errMsg.append(vecOutput.get(i).toString() + "\n");
	    				if(errMsg.length() == 0)
	    					errMsg.append("Error in execution of command for PID " + diagnosticToolsDto.getPid());
	    			} else {
	    				String[] finalRow = vecOutput.get(vecOutput.size() - 1).toString().split("\\s+");
		    			double totalMemorySize = Double.parseDouble(finalRow[IDX_MEM_SIZE]);
		    			for(int i = 1; i < vecOutput.size() - 1; i++) {
		    				  String[] splittedValues = vecOutput.get(i).toString().split("\\s+");	//it will split records based on whitespace of any length
		    			      if ( splittedValues.length > 1) {
		    			    	  MemoryLeakAnalyzerDTO objectInfo = new MemoryLeakAnalyzerDTO();
		    			    	  objectInfo.setObjName(splittedValues[IDX_OBJECT_NAME]);
		    			    	  objectInfo.setObjectNameChanged(convertObjectTypeInJavaFormat(objectInfo.getObjName()));	//It will change the object name format from jni to java
		    			          objectInfo.setMemSize(Double.parseDouble(splittedValues[IDX_MEM_SIZE])); 	//Converting String to Double
		    			          objectInfo.setMemorySizeInUnit(convertInUnit(objectInfo.getMemSize(), "MB"));	//MB
		    			          objectInfo.setObjCount(Long.parseLong(splittedValues[IDX_OBJECT_COUNT]));	//Converting String to Long
		    			          objectInfo.setNoOfObject(splittedValues[IDX_NO_OBJECT]);
		    			          objectInfo.setHeapPct(rptUtilsBean.convNumberTo3DigitDecimal((Double.parseDouble(splittedValues[IDX_MEM_SIZE]) * 100)/totalMemorySize));
		    			          objectInfo.setExecutionTimeOnServer(timeAfterExecution);
		    			          
		    			          // Only names present in both snapshots get growth rate and
		    			          // deltas; new names keep the DTO defaults.
		    			          MemoryLeakAnalyzerDTO objectInfo_first = aggMap.get(objectInfo.getObjName());
		    			          if(objectInfo_first != null) { //If data available in first file then delta counts will have values otherwise 0
		    			        	  objectInfo.setGrowthRate(calculateGrowthRate(objectInfo, objectInfo_first));
		    			        	  objectInfo.setDeltaCount(calculateDeltaCount(objectInfo, objectInfo_first));
		    			        	  objectInfo.setDeltaSize(calculateDeltaSize(objectInfo, objectInfo_first));
		    			        	  // Delta size is kept raw and also in KB, e.g. 10240 gives
		    			        	  // 10.0.
		    			        	  objectInfo.setDeltaSizeInUnit(convertInUnit(objectInfo.getDeltaSize(), "KB"));
		    			          }
		    			          objectInfoList.add(objectInfo);
		    			      }
		    			}
	    			}
	    		}
	    	} else {
	    		errMsg.append(outMsg.length() > 0 ? outMsg.toString() : "Error in execution of command for PID " + diagnosticToolsDto.getPid());
	    	}
	    } catch (Exception e) {
	    	logger.error("Exception in starting memory leak analyzer:{}", e.getMessage());
	    	errMsg.append("Error in memory leak analysis: " + e);
	    } finally {
	    	// Closing in finally releases the file whether parsing succeeded or not.
	    	if(printStream != null) {
	    		printStream.flush();
	    		printStream.close();
	    	}
	    }
	    
	    HashMap map = new HashMap();  
        map.put("listData", objectInfoList);  
        map.put("errorMsg", errMsg);
        map.put("fileName", fileName);
        // Appending "" turns the long into a string, matching the String firstExecutionTime
        // parameter.
        map.put("firstExecutionTime", timeAfterExecution+"");
        
        Gson gson = new Gson();
        return gson.toJson(map);
	}
	
	//To Convert Into KB or MB
	public double convertInUnit(double dataValue, String unitType) {
		try {
			if(unitType.equals("KB")) {
				dataValue = dataValue / 1024;
			}else if(unitType.equals("MB")) {
				dataValue = dataValue / (1024 * 1024);
			}
			dataValue = rptUtilsBean.convNumberTo3DigitDecimal(dataValue);
		} catch (Exception e) {
			logger.error("Exception in converting unit:{}", e.getMessage());
		}
		return dataValue;
	}
	
	//Format Of Object Name
	public String convertObjectTypeInJavaFormat(String strObjType) {
		try {
			strObjType = rptUtilsBean.replace(strObjType, "/", ".");
			strObjType = rptUtilsBean.replace(strObjType, ";", "");
			String originalType = strObjType;
			
			// Checked in order [I, [L, [B, [C, [Z: standing alone they map to int[], long[],
			// byte[], char[], boolean[]; with more text the marker is removed and [] appended, so
			// [Ljava/lang/String; aims at java.lang.String[].
			if (originalType.startsWith("[I")) {
				strObjType = rptUtilsBean.replace(strObjType, "[I", "");
				if (originalType.equals("[I")) {
					strObjType = "int[]";
				} else {
					strObjType += "[]";
				}
			} else if (originalType.startsWith("[L")) {
				strObjType = rptUtilsBean.replace(strObjType, "[L", "");
				if (originalType.equals("[L")) {
					strObjType = "long[]";
				} else {
					strObjType += "[]";
				}
			} else if (originalType.startsWith("[B")) {
				strObjType = rptUtilsBean.replace(strObjType, "[B", "");
				if (originalType.equals("[B")) {
					strObjType = "byte[]";
				} else {
					strObjType += "[]";
				}
			} else if (originalType.startsWith("[C")) {
				strObjType = rptUtilsBean.replace(strObjType, "[C", "");
				if (originalType.equals("[C")) {
					strObjType = "char[]";
				} else {
					strObjType += "[]";
				}
			} else if (originalType.startsWith("[Z")) {
				strObjType = rptUtilsBean.replace(strObjType, "[Z", "");
				if (originalType.equals("[Z")) {
					strObjType = "boolean[]";
				} else {
					strObjType += "[]";
				}
			} else if (originalType.equals("[J")) {
				strObjType = "long[]";
			} else if (originalType.equals("[D")) {
				strObjType = "double[]";
			} else if (originalType.equals("[F")) {
				strObjType = "float[]";
			} else if (originalType.equals("[S")) {
				strObjType = "short[]";
			} else if (originalType.startsWith("[")) {
				strObjType = rptUtilsBean.replace(strObjType, "[", "");
				strObjType += "[]"; 			
			}
		} catch (Exception e) {
			logger.error("Exception in Converting Object Type In JavaFormat:{}", e.getMessage());
		}
		return strObjType;
	}
	
	//Calculate Growth Rate
	public double calculateGrowthRate(MemoryLeakAnalyzerDTO objectInfo, MemoryLeakAnalyzerDTO objectInfo_first) {
		try {
			double value = (objectInfo.getMemSize() - objectInfo_first.getMemSize()) / ((objectInfo.getExecutionTimeOnServer() - objectInfo_first.getExecutionTimeOnServer()) / 1000.0);
			return convertInUnit(value, "KB");
		} catch (Exception e) {
			logger.error("Exception in calculateGrowthRate method:{}", e.getMessage());
			return 0.0;
		}
	}
	
	//Calculate Delta Count
	public long calculateDeltaCount(MemoryLeakAnalyzerDTO objectInfo, MemoryLeakAnalyzerDTO objectInfo_first) {
		try {
			// Positive means more instances than in the earlier snapshot, negative means fewer.
			return objectInfo.getObjCount() - objectInfo_first.getObjCount();
		} catch (Exception e) {
			logger.error("Exception in calculateDeltaCount method:{}", e.getMessage());
			return 0;
		}
	}
	
	//Calculate Delta Size
	public double calculateDeltaSize(MemoryLeakAnalyzerDTO objectInfo, MemoryLeakAnalyzerDTO objectInfo_first) {
		try {
			// Raw size difference; the caller converts it to KB separately.
			return objectInfo.getMemSize() - objectInfo_first.getMemSize();
		} catch (Exception e) {
			logger.error("Exception in calculateDeltaSize method:{}", e.getMessage());
			return 0.0;
		}
	}
	
}
