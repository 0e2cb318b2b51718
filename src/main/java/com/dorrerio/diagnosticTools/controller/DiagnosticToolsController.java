/*
 * Deletes diagnostic records and their local files for one cluster node, and hands instance
 * lookups to InstanceServiceImpl. deleteAll fetches the records by ID through the inherited record
 * service and keeps only this node's records. It removes each kept record's local file or folder
 * under the work path, then deletes the kept records in one deleteMultiple call. File failures
 * only mark the reply FAIL and do not stop the record deletion, so the reply can report deleted
 * records alongside missing files.
 */
package com.dorrerio.diagnosticTools.controller;

import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;
import com.dorrerio.diagnosticTools.dto.DeleteAllDTO;
import com.dorrerio.diagnosticTools.dto.DiagnosticsToolsDTO;
import com.dorrerio.diagnosticTools.services.DiagnosticRecordsService;
import com.dorrerio.diagnosticTools.services.impl.InstanceServiceImpl;

import java.io.File;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pac1.Bean.Config;

@Path("/actions")
public class DiagnosticToolsController extends DiagnosticRecordsService {

	InstanceServiceImpl instanceService = null;

	@POST
	@Path("/getInstances")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public String getInstances(DiagnosticsToolsDTO diagnosticsToolsDTO) {
		// A new service is created on every call and stored in the field, which overwrites any
		// earlier one.
		instanceService = new InstanceServiceImpl();
		return instanceService.getInstances(diagnosticsToolsDTO);
	}

	@POST
	@Path("/deleteAll")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject deleteAll(DeleteAllDTO deleteAllDTO, @QueryParam("clusterNodeName") String nodeName) {

		StringBuffer msg = new StringBuffer();
		JSONObject json = new JSONObject();
		// Appends an underscore and the master test run to the inherited collection name; with
		// masterTr 12 the name gains the suffix _12.
		CAV_DIAGNOSTICS_TOOL_RECORDS = CAV_DIAGNOSTICS_TOOL_RECORDS + "_" + deleteAllDTO.getMasterTr();

		JSONArray resultArray = findMultipleByIDs(msg, deleteAllDTO.getIdList());
		if (resultArray.size() != 0) {
			// The ID list is refilled below from the matching records only, so records of other
			// nodes stay in the database.
			deleteAllDTO.getIdList().clear(); // Clearing the id list to add only the ids of records belonging to this node
			for (int i = 0; i < resultArray.size(); i++) {
				 JSONObject result = (JSONObject) resultArray.get(i);
				 // A record with no nodeName counts as belonging to every node.
				 if(result.get("nodeName") == null || result.get("nodeName").equals(nodeName)) 
				 {
					 deleteAllDTO.getIdList().add(getOID(result));
					 String filePath = ""; // code for deleting the local copy from the dorrerio system 
					 // With dorrerioServerPath "/w/d", fileName "core", type ProcessDump and pid
					 // 42, the path is "/w/d/core.42". Other types get no pid suffix, and records
					 // without a server path fall back to filePath, which may be null.
					 if(result.get("dorrerioServerPath") != null) {filePath = result.get("dorrerioServerPath") + "/" + result.get("fileName") + (result.get("type").equals("ProcessDump") ? "." + result.get("pid") : "");}else {filePath = (String) result.get("filePath");} // get file path (a thread dump's local copy is its filePath)
		 
					 // Only paths below the work directory are deleted; a null path or any other
					 // path skips file removal but keeps the record's ID.
					 if(filePath != null && filePath.startsWith(Config.getWorkPath() + "/")) // if file path fetched, under the work directory
					 {
						 File downloadFile = new File(filePath);
						 // A missing file only sets status to FAIL; the isFile and isDirectory
						 // checks below are both false for it, so nothing else happens.
						 if(!downloadFile.exists()) 
						 {
							 json.put(DiagnosticConstants.ResultJsonKeys.status.getValue(), DiagnosticConstants.ResultTypeEnum.FAIL);
						 } 
		 
						 if(downloadFile.isFile()) 
						 {
							 if(!downloadFile.delete()) 
							 {
								 json.put(DiagnosticConstants.ResultJsonKeys.status.getValue(), DiagnosticConstants.ResultTypeEnum.FAIL);
							 }
						 } 
						 else if (downloadFile.isDirectory()) 
						 {
							 // Delete the folder and its contents
							 if (!deleteDirectory(downloadFile)) 
							 {
							 	json.put(DiagnosticConstants.ResultJsonKeys.status.getValue(), DiagnosticConstants.ResultTypeEnum.FAIL);
							 }
						 }
					 }
					 
				 }
		 		
			}
			// If no fetched record belongs to this node, nothing is deleted and an empty JSON
			// object is returned.
			if(deleteAllDTO.getIdList().size() > 0) 
			{
			    boolean status = deleteMultiple(deleteAllDTO.getIdList(), msg);
			    if (status) 
			    {
			    	// The message depends on whether a file step already set status, and
			    	// putIfAbsent keeps an earlier FAIL instead of replacing it with SUCCESS.
			    	json.put("msg", json.get(DiagnosticConstants.ResultJsonKeys.status.getValue()) == null ? "All records deleted successfully" : "All records deleted, but some local files were missing or could not be deleted");
			    	json.putIfAbsent(DiagnosticConstants.ResultJsonKeys.status.getValue(), DiagnosticConstants.ResultTypeEnum.SUCCESS);
			    } 
			    else 
			    {
			    	// A failed record delete overwrites any status and message set earlier.
			    	json.put(DiagnosticConstants.ResultJsonKeys.status.getValue(), DiagnosticConstants.ResultTypeEnum.FAIL);
			        json.put("msg", "Error in deleting records: " + msg);
			    }
			}
		} 
		else 
		{
			// Reached when none of the given IDs were found, even if the list was empty to start
			// with.
			json.put(DiagnosticConstants.ResultJsonKeys.status.getValue(), DiagnosticConstants.ResultTypeEnum.FAIL);
			json.put("msg", "No objects found with the given object IDs in the collection " + CAV_DIAGNOSTICS_TOOL_RECORDS);
		}

		return json;
	}

	// Recursively deletes the directory and its contents
	private boolean deleteDirectory(File directory) {
		// Failed deletes in a subdirectory are not returned directly; they leave entries behind,
		// so this directory's final delete fails and returns false. A failed plain file returns
		// false at once and leaves its later siblings in place.
		if (directory.isDirectory()) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						deleteDirectory(file);
					} else {
						if (!file.delete()) {
							return false;
						}
					}
				}
			}
		}
		return directory.delete();
	}
}
