/*
 * Serves the REST endpoints for GC log analysis, and each request builds a new
 * GCAnalyzerDiagnosticActions for the work. copy fills the DTO's tomcat details from query
 * parameters before delegating. list first records the test run as masterTr in the masterInfo
 * collection, then returns the list. upload stores the multipart file in a per-second folder under
 * the work path, analyzes it and returns the data. The static isMasterTRcollected flag, guarded by
 * the class lock, makes the masterInfo write succeed at most once per JVM.
 */
package com.dorrerio.diagnosticTools.controller;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;
import com.dorrerio.diagnosticTools.dto.DiagnosticsToolsDTO;
import com.dorrerio.diagnosticTools.services.DiagnosticRecordsService;
import com.dorrerio.diagnosticTools.services.impl.GCAnalyzerDiagnosticActions;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pac1.Bean.Config;

@Path("/gcAnalyzer")

public class GCAnalyzerController {

	private static final Logger logger = LogManager.getLogger(GCAnalyzerController.class);

	/** Context to get URI info. */
	@Context
	private UriInfo context;

	@POST()

	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/copy")
	public JSONObject copyToDorrerioServer(DiagnosticsToolsDTO diagnosticToolsDto,    @QueryParam("protocol") String protocol, @QueryParam("tomcatIP") String tomcatIP, @QueryParam("tomcatPort") String tomcatPort, @QueryParam("clusterNodeName") String nodeName  )  
	{
		// Copy actions are keyed by the master test run; the other endpoints use tr.
		GCAnalyzerDiagnosticActions gcActionObj = new GCAnalyzerDiagnosticActions(diagnosticToolsDto.getMasterTR(), DiagnosticConstants.DiagnosticToolEnum.GCAnalyzer);
		// A null or "0" port leaves the DTO's own protocol and tomcat fields as they are.
		if(tomcatPort != null && !tomcatPort.equals("0")) {	
			 // Setting protocol and tomcat details from UI in tomcat case, when the port is a number.
			 try{
			   // The protocol, IP and node name are set only after the port parses, so a bad port
			   // leaves all four fields unchanged. The copy still runs after the error is logged.
			   int port = Integer.parseInt(tomcatPort);
			   diagnosticToolsDto.setProtocol(protocol); 
			   diagnosticToolsDto.setTomcatIP(tomcatIP);
			   diagnosticToolsDto.setNodeName(nodeName);
			   diagnosticToolsDto.setTomcatPort(port);
			 }
			 catch (NumberFormatException e) {
			   logger.error("Invalid tomcatPort {} in the query: {}", tomcatPort, e);
		     }
				
		}
		return gcActionObj.copyToDorrerioServer(diagnosticToolsDto);
	}

	 /**
	  * Static, so it is shared by every instance and request; it is read and written only inside
	  * the class-level synchronized block.
	  */
	 static boolean isMasterTRcollected = false; // Limits storing of masterTR to once instead of on every list call.
	@POST
	@Path("/list")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public JSONArray getGCLogList(DiagnosticsToolsDTO diagnosticToolsDto) {
		StringBuffer errMsg = new StringBuffer();
		// Inserting masterTR into DB
		synchronized (GCAnalyzerController.class) {
			// Runs only while the DTO's masterTR is 0 and no earlier attempt succeeded; the
			// request's tr is then stored as masterTr.
			if (diagnosticToolsDto.getMasterTR() == 0 && !isMasterTRcollected ) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("masterTr", diagnosticToolsDto.getTr());

				CrudRepository crudRepository = DBManagerFactory.getDBManagerInstance().getRepository();
			
				/** 
				 * if entry for masterTR exists then update it, else insert it.
				 */
				JSONArray jsonArray = crudRepository.find("masterInfo", null);
				// The first found element counts as an existing record when it has no msg key or
				// when its status is true; only then is that record updated in place by its OID.
				// Otherwise a new one is inserted.
				if(! jsonArray.isEmpty() && ( (((JSONObject) jsonArray.get(0)).get("msg") == null ) || (boolean)((JSONObject) jsonArray.get(0)).get("status")) ) {
				
					jsonObject = crudRepository.update("masterInfo", DiagnosticRecordsService.getOID(((JSONObject) jsonArray.get(0))), jsonObject.toString(), null);
					isMasterTRcollected = true;
				}else {
					jsonObject = crudRepository.insert("masterInfo", jsonObject.toString(), null);
					// The flag is set only when the insert reply has a msg and a true status;
					// otherwise the next list call tries again.
					if(jsonObject.get("msg") != null && (boolean)jsonObject.get("status")) isMasterTRcollected = true;
				} 
			
			}
		}

		// The list is fetched for the request's own tr, not for the stored masterTr.
		GCAnalyzerDiagnosticActions gcActionObj = new GCAnalyzerDiagnosticActions(diagnosticToolsDto.getTr(), DiagnosticConstants.DiagnosticToolEnum.GCAnalyzer);
		JSONArray jsonArray = gcActionObj.getList(errMsg);
		
		// A null list becomes an empty array, so the client always gets an array.
		if(jsonArray == null)
			return new JSONArray();

		return jsonArray;
	}

	@POST
	@Path("analyze")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public JSONObject analyzeGcFile(DiagnosticsToolsDTO diagnosticToolsDto) {

		GCAnalyzerDiagnosticActions gcActionObj = new GCAnalyzerDiagnosticActions(diagnosticToolsDto.getTr(),
				DiagnosticConstants.DiagnosticToolEnum.GCAnalyzer);

		return gcActionObj.analyzeGC(diagnosticToolsDto);
	}
	
	/**
	 * Method to import GC log files
	 * @param testRun
	 * @param httpServletRequest
	 * @param httpServletResponse
	 * @return JSON object or result
	 * @throws ServletException
	 * @throws IOException
	 */
	@POST
	@Path("/upload")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject uploadGclogFile(@QueryParam("tr") int testRun,  @Context HttpServletRequest httpServletRequest, @Context HttpServletResponse httpServletResponse) throws ServletException, IOException {
		JSONObject jsonObj = new JSONObject();
		GCAnalyzerDiagnosticActions gcActionObj = new GCAnalyzerDiagnosticActions(testRun, DiagnosticConstants.DiagnosticToolEnum.GCAnalyzer);

		// The folder name has one-second resolution, so uploads in the same second share a folder.
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String uploadedFileLocation = Config.getWorkPath() + "/tmp/gclog/" + timeStamp;

		File file = new File(uploadedFileLocation);
		String fileName = "";

		// mkdirs also creates the tmp/gclog parents when they are missing.
		if(!file.isDirectory()) {
			file.mkdirs();
		}

		fileName = gcActionObj.getGCLogFileDataFromFile(httpServletRequest, httpServletResponse, uploadedFileLocation);
		// The helper reports failure by returning text that starts with "Error", and that text is
		// sent back as the message.
		if (fileName.startsWith("Error")) {
			jsonObj.put(DiagnosticConstants.ResultJsonKeys.status.getValue(), DiagnosticConstants.ResultTypeEnum.FAIL);
			jsonObj.put(DiagnosticConstants.ResultJsonKeys.msg.getValue(), fileName);
			return jsonObj;
		}

		String pathForFile = uploadedFileLocation + "/" + fileName;
		// A null map means the analysis failed; otherwise the map is returned as details.
		HashMap gcAnalyzedData = gcActionObj.getGCAnalyzedData(pathForFile, uploadedFileLocation);
		if (gcAnalyzedData == null) {
			jsonObj.put(DiagnosticConstants.ResultJsonKeys.status.getValue(), DiagnosticConstants.ResultTypeEnum.FAIL);
			jsonObj.put(DiagnosticConstants.ResultJsonKeys.msg.getValue(), "Unable to analyze GC file " + fileName + ".");
			return jsonObj;
		}

		jsonObj.put(DiagnosticConstants.ResultJsonKeys.status.getValue(), DiagnosticConstants.ResultTypeEnum.SUCCESS);
		jsonObj.put(DiagnosticConstants.ResultJsonKeys.msg.getValue(), "GC Analyzed successfully.");

		jsonObj.put(DiagnosticConstants.ResultJsonKeys.details.getValue(), gcAnalyzedData);
		return jsonObj;
	}

	@POST
	@Path("/delete")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public JSONObject delete(DiagnosticsToolsDTO diagnosticToolsDto) {
		// Deletion is delegated with the request's tr; the result comes from
		// deleteFromDorrerioServer unchanged.
		GCAnalyzerDiagnosticActions gcActionObj = new GCAnalyzerDiagnosticActions(diagnosticToolsDto.getTr(), DiagnosticConstants.DiagnosticToolEnum.HeapDump);
		return gcActionObj.deleteFromDorrerioServer(diagnosticToolsDto);
	}

}
