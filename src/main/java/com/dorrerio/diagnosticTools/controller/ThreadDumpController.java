/*
 * Exposes JAX-RS POST endpoints under /threadDump that take, list, parse, summarise, delete and
 * report on thread dumps. Each endpoint builds a new ThreadDumpDiagnosticActions from the
 * request's masterTR (or its tr, for /view) and the ThreadDump tool type, then hands the work to
 * it. The controller mostly copies request fields, parses a few numbers and wraps results as JSON.
 * The only state shared across requests is the static isMasterTRcollected flag, which /view sets
 * once a masterInfo record is written. Several endpoints must call the actions object in a fixed
 * order: set options, run the computation, then read back the maps it filled.
 */
package com.dorrerio.diagnosticTools.controller;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.DiagnosticToolEnum;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.TriggeredBy;
import com.dorrerio.diagnosticTools.dto.DeadlockInfoDTO;
import com.dorrerio.diagnosticTools.dto.SummaryHotStackDTO;
import com.dorrerio.diagnosticTools.dto.ThreadDumpDTO;
import com.dorrerio.diagnosticTools.dto.ThreadDumpParserDTO;
import com.dorrerio.diagnosticTools.services.DiagnosticRecordsService;
import com.dorrerio.diagnosticTools.services.impl.ThreadDumpDiagnosticActions;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pac1.Bean.DCInfoDTO;
import pac1.Bean.DownloadAngReport;

@Path("/threadDump")
public class ThreadDumpController {
	
	private static final Logger logger = LogManager.getLogger(ThreadDumpController.class);
	
	/**
	 * Takes a dump of the target described by the body and the optional query parameters, and
	 * returns {"status": ...} holding whatever the actions object's takeThreadDump reports.
	 */
	@POST
	@Path("/take")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public JSONObject takeThreadDump(ThreadDumpDTO tdInfoDto, @QueryParam("protocol") String protocol,
		@QueryParam("tomcatIP") String tomcatIP, @QueryParam("tomcatPort") String tomcatPort, @QueryParam("clusterNodeName") String nodeName)
	{
		// For alert-triggered requests, masterTR and type are overwritten first, because the
		// actions object built next reads getMasterTR() from the body.
		if(TriggeredBy.ALERT_MANAGER.getValue().equals(tdInfoDto.getTriggeredBy())) {
			//get the action called from alert then set the master tr from dcdto table
			tdInfoDto.setMasterTR(Integer.valueOf(DCInfoDTO.getInstance().getMasterTr()));
			tdInfoDto.setType(DiagnosticToolEnum.ThreadDump);
		}
		
		ThreadDumpDiagnosticActions tdDiagnosticActions = new ThreadDumpDiagnosticActions(tdInfoDto.getMasterTR(), DiagnosticToolEnum.ThreadDump);
		
		//use the tomcat connection details passed in the query
		if(tomcatPort != null && !tomcatPort.equals("0")) {
			// The query's connection fields replace the body's only when a non-null port other
			// than "0" is given; otherwise the body's own values are kept.
			try {
				// The port is parsed before any field is set, so a value such as "80a" throws here
				// and leaves protocol, IP and node name untouched. The error is only logged and
				// the dump is still attempted.
				int port = Integer.parseInt(tomcatPort);
				tdInfoDto.setProtocol(protocol);
				tdInfoDto.setTomcatIP(tomcatIP);
				tdInfoDto.setNodeName(nodeName);
				tdInfoDto.setTomcatPort(port);
			} catch(NumberFormatException e) {
				logger.error("Invalid tomcatPort {} in the query: {}", tomcatPort, e);
			}
		}	

		JSONObject resultObj = new JSONObject();
		resultObj.put("status", tdDiagnosticActions.takeThreadDump(tdInfoDto));
		
		return resultObj;
	}
	
	/**
	 * Process-wide flag shared by every request. Once it is true, /view stops writing the
	 * masterInfo record. In this class it is read and written only inside the class-level lock
	 * below.
	 */
	static boolean isMasterTRcollected = false;
	/**
	 * Lists the recorded dumps for the body's tr. On a call whose masterTR is 0 and before the
	 * flag is set, it also stores that tr as masterTr in the masterInfo collection. It never
	 * returns null: a null list becomes an empty array.
	 */
	@POST
	@Path("/view")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public JSONArray viewThreadDump(ThreadDumpDTO tdInfoDto)
	{
		StringBuffer errMsg = new StringBuffer();
		
		//add master tr if not set and not yet collected
		synchronized (ThreadDumpController.class) {
			// The class lock makes the flag check and the database write one step, so two
			// concurrent first requests cannot both reach the write before one of them sets the
			// flag.
			if(tdInfoDto.getMasterTR() == 0 && !isMasterTRcollected) {
				JSONObject jsonObject=new JSONObject();
				// The record written has a single field, masterTr, holding this request's tr, not
				// its masterTR.
				jsonObject.put("masterTr", tdInfoDto.getTr());
				CrudRepository crudRepository = DBManagerFactory.getDBManagerInstance().getRepository();
				JSONArray jsonArray = crudRepository.find("masterInfo", null);
				// The first existing record is updated in place when it has no msg field or its
				// status is true. An empty collection or any other first record leads to an insert
				// instead.
				if(!jsonArray.isEmpty() && (((JSONObject)jsonArray.get(0)).get("msg") == null || (Boolean) ((JSONObject)jsonArray.get(0)).get("status"))) {
					// The update targets the existing record by its OID, and the flag is set
					// without inspecting the update's result.
					jsonObject = crudRepository.update("masterInfo", 
							DiagnosticRecordsService.getOID((JSONObject) jsonArray.get(0)), jsonObject.toString(), null);
					isMasterTRcollected = true;
				} else {
					jsonObject = crudRepository.insert("masterInfo", jsonObject.toString(), null);
					// After an insert, the flag is set only when the response carries both a msg
					// and a true status. Otherwise the next /view call runs this block again.
					if(jsonObject.get("msg") != null && (Boolean)jsonObject.get("status")) {
						isMasterTRcollected = true;
					}
				}
			}
		}
		
		//get the list of recorded thread dumps
		ThreadDumpDiagnosticActions tdDiagnosticActions = new ThreadDumpDiagnosticActions(tdInfoDto.getTr(), DiagnosticToolEnum.ThreadDump);
		JSONArray jsonArray = tdDiagnosticActions.getThreadDumpList(errMsg);
		if(jsonArray == null) {
			return new JSONArray();
		}
		return jsonArray;
	}
	
	/**
	 * Reads the dump file named by filePath and returns the parsed form as plain text.
	 */
	@POST
	@Path("/parse")
	@Produces(MediaType.TEXT_PLAIN)
	public String analyzedThreadDump(ThreadDumpDTO tdInfoDto)
	{	
		ThreadDumpDiagnosticActions tdDiagnosticActions = new ThreadDumpDiagnosticActions(tdInfoDto.getMasterTR(), DiagnosticToolEnum.ThreadDump);	
		String threadDumpString = tdDiagnosticActions.readThreadDumpFile(tdInfoDto.getFilePath());
		String jsonData = tdDiagnosticActions.parsedThreadDump(threadDumpString);
		return jsonData;
	}
	
	/**
	 * Counts hot stacks in one dump file for the given agent type and returns {"hotstack": {...}}
	 * as JSON text. getHotStackCount fills a map held inside the actions object, so getHotStackMap
	 * must be read after that call.
	 */
	@POST
	@Path("/getCommonMethods")
	@Produces(MediaType.TEXT_PLAIN)
	public String getCommonMethodCount(ThreadDumpDTO tdInfoDto){
		ThreadDumpDiagnosticActions tdDiagnosticActions = new ThreadDumpDiagnosticActions(tdInfoDto.getMasterTR(), DiagnosticToolEnum.ThreadDump);	
		String threadDumpString= tdDiagnosticActions. readThreadDumpFile(tdInfoDto.getFilePath());
		tdDiagnosticActions. getHotStackCount(threadDumpString, tdInfoDto.getAgentType());
		HashMap<String,Integer> hotStackMap = tdDiagnosticActions.getHotStackMap();
		HashMap map = new HashMap();
		map.put("hotstack", hotStackMap);
		Gson gson = new Gson();
		String jsonData = gson.toJson(map);
		return jsonData;
		
	}
	
	/**
	 * Removes the dump file described by the body and returns the actions object's JSON result
	 * unchanged.
	 */
	@POST
	@Path("/delete")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public JSONObject deleteThreadDump(ThreadDumpDTO tdInfoDto)
	{
		ThreadDumpDiagnosticActions tdDiagnosticActions = new ThreadDumpDiagnosticActions(tdInfoDto.getMasterTR(), DiagnosticToolEnum.ThreadDump);	
		return tdDiagnosticActions.removeThreadDumpFile(tdInfoDto);
	}
	
	/**
	 * Works like /getCommonMethods, but first sets the hot-stack match count from the body's
	 * topFrames.
	 */
	@POST
	@Path("/getHotstackBasedTopFrames")
	@Produces(MediaType.TEXT_PLAIN)
	public String getHotstackTopFrames(ThreadDumpDTO tdInfoDto){
		ThreadDumpDiagnosticActions tdDiagnosticActions = new ThreadDumpDiagnosticActions(tdInfoDto.getMasterTR(), DiagnosticToolEnum.ThreadDump);	
		String threadDumpString= tdDiagnosticActions.readThreadDumpFile(tdInfoDto.getFilePath());
		
		// The match count must be set before getHotStackCount so that it applies to this count. A
		// null or non-numeric topFrames throws out of the method.
		tdDiagnosticActions.setHotstackMatchedCount(Integer.parseInt(tdInfoDto.getTopFrames()));
		tdDiagnosticActions.getHotStackCount(threadDumpString, tdInfoDto.getAgentType());
		
		HashMap<String, Integer> hotStackMap = tdDiagnosticActions.getHotStackMap();
		
		HashMap map = new HashMap();
		map.put("hotstack", hotStackMap);
		
		Gson gson = new Gson();
		String jsonData = gson.toJson(map);
		return jsonData;
	}
	
	/**
	 * Summarises several dumps at once. filePath holds '|'-separated paths, so "a.txt|b.txt" gives
	 * two files. Threads from every file go into one list and their deadlocks into one shared map.
	 * Any exception is logged and the method returns a fixed errorStatus JSON text.
	 */
	@POST
	@Path("/getSummaryOfThreadDumps")
	@Produces(MediaType.TEXT_PLAIN)
	public String getSummarizedThreadDumps(ThreadDumpDTO tdInfoDto) {
		try {
		String filePaths = tdInfoDto.getFilePath();
		String topFrames = tdInfoDto.getTopFrames();
		
		ThreadDumpDiagnosticActions tdDiagnosticActions = new ThreadDumpDiagnosticActions(tdInfoDto.getMasterTR(), DiagnosticToolEnum.ThreadDump);
		tdDiagnosticActions.setHotstackMatchedCount(Integer.parseInt(topFrames));	
		// The empty map is handed to the actions object before parsing, so each file's deadlocks
		// are added to it; the map is read back from the actions object afterwards.
		HashMap<String, ArrayList<DeadlockInfoDTO>> summarizedDeadlockMap = new HashMap<>();
		tdDiagnosticActions.setSummarizedDeadlockMap(summarizedDeadlockMap);
		
		// The pipe is escaped because split takes a regular expression; a bare "|" would split
		// between every character.
		String[] splittedFilePath = filePaths.split("\\|");
		ArrayList<ThreadDumpParserDTO> threadDumpInfo = new ArrayList<>();
		
		for(int i = 0; i < splittedFilePath.length; i++) {
			// A newline is appended to each file's text before both parses, so the last line of
			// every file ends with a line break.
			String threadDumpData = tdDiagnosticActions.readThreadDumpFile(splittedFilePath[i]) + "\n";
			threadDumpInfo.addAll(tdDiagnosticActions.parsedThreadDumpForSummary(threadDumpData));
			tdDiagnosticActions.parsedDeadlockForSummary(threadDumpData);
		}
		
		// Counting runs once over the combined list, so hot stacks are tallied across all files
		// together.
		tdDiagnosticActions.getHotStackCountForSummary(threadDumpInfo);
		HashMap<String, SummaryHotStackDTO> hotStackMap = tdDiagnosticActions.getSummaryHotStackMap();
		summarizedDeadlockMap = tdDiagnosticActions.getSummarizedDeadlockMap();
		
		HashMap map = new HashMap();
		map.put("summarizedHotStack", hotStackMap);
		map.put("summarizedDeadlock", summarizedDeadlockMap );
		// totalThreads holds the full list of parsed threads, not a number.
		map.put("totalThreads", threadDumpInfo);
		
		Gson gson = new Gson();
		String jsonData = gson.toJson(map);
		return jsonData;
		} catch(Exception e) {
			logger.error("Exception in getting summary of thread dumps", e);
		}
		return "{\"errorStatus\":\"Error in getting summary of thread dumps.\"}";
	}
	
	/**
	 * Here filePath is split on commas, unlike the '|' used by the summary endpoint. The paths and
	 * the whole body go to statisticsThreadDump.
	 */
	@POST
	@Path("/threadDumpStats")
	@Produces(MediaType.TEXT_PLAIN)
	public String getThreadDumpStatisticsInfo(ThreadDumpDTO tdInfoDto){
		String[] threadDumpFiles = tdInfoDto.getFilePath().split(",");
		ThreadDumpDiagnosticActions tdDiagnosticActions = new ThreadDumpDiagnosticActions(tdInfoDto.getMasterTR(),DiagnosticToolEnum.ThreadDump);
		String jsonData = tdDiagnosticActions.statisticsThreadDump(threadDumpFiles,tdInfoDto);
		return jsonData;
	}	
	
	/**
	 * Passes the raw request body to DownloadAngReport and returns the file name it gives. On any
	 * exception, the returned text is an error message instead, so a caller tells the two cases
	 * apart only by content.
	 */
	@POST
	@Path("/downloadAngularReport")
	@Produces(MediaType.TEXT_PLAIN)
	public String downloadAngularReport(String downloadData) {
		String fileName ="";
		try {
			fileName = DownloadAngReport.downloadForAngularReport(downloadData);
		} catch(Exception e) {
			logger.error("Exception in downloading angular report", e);
			fileName = "Error in downloading angular report: " + e.getMessage();
		}
		return fileName;
	}

}
