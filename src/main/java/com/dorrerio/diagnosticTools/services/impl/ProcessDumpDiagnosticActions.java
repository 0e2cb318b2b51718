/*
 * Takes a process dump of a monitored application instance in the background and brings the dump
 * file back to this server. takeProcessDump fills in the DTO and inserts a record. It then starts
 * a thread that asks NDC for the dump and, on success, has AdminServer download the file into a
 * per-run directory under the work path. The record also serves as a log: addLogInMongo appends an
 * entry, optionally sets the status and saves the whole DTO each time. Other methods list records
 * with display statuses, rebuild DTOs from JSON, and delete a record along with its local file.
 * That file must sit under the process_dumps directory. State shared across calls: the inherited
 * tr, debugLevel, objectId, gson and one SimpleDateFormat, used by both the caller and the
 * background thread.
 */
package com.dorrerio.diagnosticTools.services.impl;

import com.dorrerio.cavmon.client.AdminServer;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.DiagnosticToolEnum;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.JFRJsonKeys;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.LevelEnum;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.ResultJsonKeys;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.ResultTypeEnum;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.StatusEnum;
import com.dorrerio.diagnosticTools.dto.ProcessDumpDTO;
import com.dorrerio.diagnosticTools.services.DiagnosticRecordsService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pac1.Bean.Config;
import pac1.Bean.NDCMessage.NDCConnectionMessage;
import pac1.Bean.NDCMessage.NDCMessageParameters;
import pac1.Bean.PartitionInfoUtils;

public class ProcessDumpDiagnosticActions extends DiagnosticRecordsService {

	private final static Logger logger = LogManager.getLogger(ProcessDumpDiagnosticActions.class);
	/**
	 * Timestamp suffix for dump file names; underscores separate every field, so the name has no
	 * spaces or colons.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	private static final int THREADPROCESSID = 8;
	private static final int THREADAPPNAME = 2;
	private static final int AGENT_TYPE = 9;
	/**
	 * Agent-side directory sent as coreDumpCommandPath in the NDC request; note its trailing
	 * slash, unlike the "/tmp" stored in the DTO's file path.
	 */
	private String AGENT_PATH = "/tmp/";
	/**
	 * For tr 5 the inherited records name gains "_5"; the name is changed in place on every
	 * construction.
	 */
	public ProcessDumpDiagnosticActions(int tr, DiagnosticToolEnum diagnosticToolEnum) {
		this.tr = tr;
	  CAV_DIAGNOSTICS_TOOL_RECORDS += "_"+tr;
		this.diagnosticToolEnum = diagnosticToolEnum;
	}
	/**
	 * Returns as soon as the worker thread starts, so SUCCESS here only means the record was
	 * inserted; the real outcome is written later to the record's status and logs.
	 */
	public JSONObject takeProcessDump(ProcessDumpDTO pdInfoDTO) {
		JSONObject jsonObject = new JSONObject();
		try {
			if (debugLevel > 0)
				logger.info("Take process dump for pid {}" + pdInfoDTO.getPid() + " and instance {} "
						+ pdInfoDTO.getInstance());

			//Setting parition
			PartitionInfoUtils partitionInfo = new PartitionInfoUtils();
			// A null partition leaves the DTO's partition as it was; a non-numeric one makes
			// parseLong throw, which the outer catch reports as FAIL.
			String partition = partitionInfo.getCurrentPartitionNameByTestRunNumber(pdInfoDTO.getTr());
			if(partition != null){
				pdInfoDTO.setPartition(Long.parseLong(partition));
			}
			// The file name becomes tier_server_instance_timestamp, e.g. T1_S1_I1_ followed by the
			// formatted time; it is rebuilt with a fresh time in getDataForAppAgentFromNDC.
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			
			//File name format is tier_Server_instance_
			//All other details like path, status etc
			
			pdInfoDTO.setFileName(pdInfoDTO.getTier() + "_" + pdInfoDTO.getServerN() + "_" + pdInfoDTO.getInstance() +"_"+ sdf.format(timestamp));
			// The path "/tmp" is reused as coreDumpCommandPath in the dump command and as FileType
			// in the download command.
			pdInfoDTO.setFilePath("/tmp");
			pdInfoDTO.setStartTS(System.currentTimeMillis());
			pdInfoDTO.setModifyBy(pdInfoDTO.getUser());
			// Running is what getMapStatus later shows as "In Progress".
			pdInfoDTO.setStatus(StatusEnum.Running.getValue());
			
			// Built before the insert so it can be returned as details if the insert fails.
			String cmdArgsForProcessDump = getCommandForProcessDump(pdInfoDTO);
			
			 StringBuffer errMsg = new StringBuffer();
			// On insert failure no thread is started and the caller gets WARNING with the command
			// text.
			if (!insert(gson.toJson(pdInfoDTO), errMsg)) {
				jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.WARNING);
				jsonObject.put(ResultJsonKeys.msg.getValue(), errMsg.toString());
				jsonObject.put(ResultJsonKeys.details.getValue(), cmdArgsForProcessDump);
				addLogInMongo(LevelEnum.ERROR.getValue(), pdInfoDTO.getModifyBy(), "Error in inserting data to Mongo DB",
						pdInfoDTO.getID(), StatusEnum.ErrorCopy.getValue(), pdInfoDTO, errMsg);
				return jsonObject;
			}
			
			// The id is read from the inherited objectId right after the insert; every later
			// update and log entry is keyed on it.
			pdInfoDTO.setID(objectId);
			jsonObject.put(ResultJsonKeys.details.getValue(), errMsg.toString());
			jsonObject.put(ResultJsonKeys.msg.getValue(), "Taking process dump on server " + pdInfoDTO.getServerN());
			jsonObject.put(JFRJsonKeys.ID.getValue(), objectId);
			
			jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
			// Status -1 tells addLogInMongo to keep the current Running status.
			addLogInMongo(LevelEnum.INFO.getValue(), pdInfoDTO.getModifyBy(), "Starting Process Dump...",
					pdInfoDTO.getID(), -1, pdInfoDTO, errMsg);
			
			// The worker shares pdInfoDTO, errMsg and jsonObject with this method; each step below
			// persists through addLogInMongo or update.
			Runnable run = new Runnable() {
				@Override
				public void run() {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// With isForDownload false the dump is requested through NDC;
					// cmdArgsForProcessDump is only logged on that path.
					if (!executeCommand(pdInfoDTO, baos, errMsg, cmdArgsForProcessDump, false)) {
						StringBuffer buffer = new StringBuffer();
						String commandOutput = new String(baos.toByteArray(), StandardCharsets.UTF_8);
						buffer.append("Fail:Unable to take dump due : \n");
						
						buffer.append(commandOutput);
						buffer.append(errMsg);
						logger.error("Error in taking process dump : {}",
								buffer.toString());
						
						addLogInMongo(LevelEnum.ERROR.getValue(), pdInfoDTO.getModifyBy(), buffer.toString(),
								pdInfoDTO.getID(), StatusEnum.ErrorCopy.getValue(), pdInfoDTO, errMsg);
						return;
					}

					// copyFromAgentToDorrerioServer signals failure only by appending to this
					// buffer, so it must be empty before the call for the length check below to
					// work.
					errMsg.setLength(0);
					copyFromAgentToDorrerioServer(pdInfoDTO, errMsg);
					
					if(errMsg.length() == 0) {
						addLogInMongo(LevelEnum.INFO.getValue(), pdInfoDTO.getModifyBy(),
								"Dump file copied successfully on dorrerio server path.", pdInfoDTO.getID(),
								StatusEnum.Completed.getValue(), pdInfoDTO, errMsg);
						
						// Must match the directory built in copyFromAgentToDorrerioServer, plus a
						// trailing slash, and the ".pid" suffix must match the download command's
						// FileName.
						String downloadFilePath =  Config.getWorkPath() + "/logs/TR" + pdInfoDTO.getTr() + "/" + pdInfoDTO.getPartition()
						+"/server_logs/process_dumps/" + pdInfoDTO.getTier() + "/" + pdInfoDTO.getServerN() + "/" + pdInfoDTO.getInstance() + "/";
						String fileNameWithPath = downloadFilePath + pdInfoDTO.getFileName()+"."+pdInfoDTO.getPid();
						File file = new File(fileNameWithPath);
						
						if(debugLevel > 0)
						logger.info("Dump file copied successfully on dorrerio server path for pid {}  with file Name {}",pdInfoDTO.getPid(),fileNameWithPath);
						// File.length() gives 0 when the file is missing, so the stored size is 0
						// rather than an error in that case.
						pdInfoDTO.setFileSize(file.length());
					} else
						addLogInMongo(LevelEnum.ERROR.getValue(), pdInfoDTO.getModifyBy(),
								"Error in copying dump file on dorrerio server path.", pdInfoDTO.getID(),
								StatusEnum.ErrorCopy.getValue(), pdInfoDTO, errMsg);
					// Final save carries the file size and the status set by the log calls above.
					if (!update(gson.toJson(pdInfoDTO), pdInfoDTO.getID(), errMsg)) {
						jsonObject.clear();
						jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.WARNING);
						jsonObject.put(ResultJsonKeys.msg.getValue(), errMsg.toString());
					}
				}
			};
			Thread t = new Thread(run);
			t.start();
			// Overwrites the same keys already set before the thread was built.
			jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
			jsonObject.put(ResultJsonKeys.msg.getValue(), "Taking process dump on server " + pdInfoDTO.getServerN());

		} catch (Exception e) {
			jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
			jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in taking process dump due to " + e.getMessage());
			// The exception object itself goes into details.
			jsonObject.put(ResultJsonKeys.details.getValue(), e);
			logger.error("Error in taking process dump {}", e);
			return jsonObject;

		}
		return jsonObject;
	}
	/**
	 * Executes the download command through AdminServer or takes the process dump through NDC
	 * @param isForDownload
	 * true : run the download command
	 * false : take the process dump
	 * @return true on success
	 */
	private boolean executeCommand(ProcessDumpDTO pdInfoDto, ByteArrayOutputStream baos, StringBuffer errMsg,
			String cmdArgs, boolean isForDownload) {
		// cmdArgs is sent only on the download path; the dump path builds its own NDC request.
		try {
			if (debugLevel > 0)
				logger.info("Going to execute command for process dump {} " + cmdArgs);
			Charset charset = StandardCharsets.UTF_8;

			AdminServer adminServer = null;

			// Autoflush UTF-8 stream over the caller's buffer, so the caller can decode the output
			// on failure.
			PrintStream printStream = new PrintStream(baos, true, charset.name());

			if (isForDownload) {
				
				adminServer = new AdminServer(tr, null, pdInfoDto.getTier(), pdInfoDto.getServerip(),
						pdInfoDto.getServerN(), AdminServer.OUT_BOUND_MODE, this.ndcIP, this.ndcPort, errMsg,true);
				// 3600000 ms is one hour for the download.
				adminServer.setTimeout(3600000);
				if(debugLevel > 0)
				logger.info("Time out set {} " + adminServer.getTimeout());
				// The AdminServer result is returned as the success flag.
				return adminServer.runAsyncCommand(cmdArgs, printStream);

			} else {
				String result =  getDataForAppAgentFromNDC(pdInfoDto);
				
				// Any reply containing "Error" anywhere counts as failure; e.g. "Error=agent down"
				// adds "agent down" to errMsg.
				if(result.contains("Error"))
				{
					errMsg.append(result.replace("Error=", ""));
					return false;
				}
				
				// Success text goes into the caller's buffer for optional logging.
				printStream.print(result);

			}
		
				return (true);
			
		} catch (Exception e) {
			errMsg.append("Error in execute command. " + e.getMessage());

			logger.error("Exception in executing command {}", e);
			return false;
		}
	}
	/*
	 * Command to find out pid from tool ndi_send_msg_ex
	 * ndi_send_msg_ex -x"nd_control_req:action=get_bci_agents_info;Tier=%s;Server=%s;fromTD=1;"
	 */
	private String getCommandForPid(ProcessDumpDTO pdInfoDto) {
		// For tier T1 and server S1 this builds
		// "nd_control_req:action=get_bci_agents_info;Tier=T1;Server=S1;fromTD=1;;" followed by a
		// newline and a double quote; null on exception.
		try {
			StringBuilder builder = new StringBuilder();
			builder.append("nd_control_req:action=get_bci_agents_info");
			builder.append(";Tier=");
			builder.append(pdInfoDto.getTier());
			builder.append(";Server=");
			builder.append(pdInfoDto.getServerN());
			builder.append(";fromTD=1;");
			builder.append(";\n\"");

			if (debugLevel > 0)
				logger.info("Creating command to find out pid from tool ndi_send_msg_ex. Command = "
						+ builder.toString());
			return builder.toString();
		} catch (Exception e) {

			logger.error("Exception in creating command for finding out pid from tool ndi_send_msg_ex " + e);
			return null;
		}
	}
	/*
	 * Command for taking process dump using tool ndi_send_msg_ex:
	 * ndi_send_msg_ex -x"nd_control_req:action=captureProcessCoreDump;
	 * coreDumpCommandPath=%s;
	 * coreDumpFileName=%s; Tier=%s; Server=%s; Instance=%s"
	 */
	private String getCommandForProcessDump(ProcessDumpDTO pdInfoDto) {
		// Needs file path and name already set on the DTO; for path /tmp and name n it yields
		// "...coreDumpCommandPath=/tmp;coreDumpFileName=n;Tier=...;Server=...;Instance=...;" plus
		// a newline and a double quote.
		try {
			StringBuilder builder = new StringBuilder();
			builder.append("nd_control_req:action=captureProcessCoreDump;");
			builder.append("coreDumpCommandPath=");
			builder.append(pdInfoDto.getFilePath());
			builder.append(";coreDumpFileName=");
			builder.append(pdInfoDto.getFileName());
			builder.append(";Tier=");
			builder.append(pdInfoDto.getTier());
			builder.append(";Server=");
			builder.append(pdInfoDto.getServerN());
			builder.append(";Instance=");
			builder.append(pdInfoDto.getInstance());
			builder.append(";\n\"");
			if (debugLevel > 0)
				logger.info("Command to take process dump {}", builder.toString());
			return builder.toString();
		} catch (Exception e) {

			logger.error("Exception in creating command for pid {} is {} ", pdInfoDto.getPid(), e);
			return null;
		}
	}

	/**
	 *  Creates UI list object for Process dump information 
	 */
	public JSONArray getList(StringBuffer errMsg) {
		JSONArray jsonArray = new JSONArray();
		try {
			// A null list is returned unchanged to the caller.
			jsonArray = list(errMsg);
			if (jsonArray == null)
				return jsonArray;
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				String _id = getOID(jsonObject);
				// Defaults to Error; a missing status keeps it, and a non-Long value lands in the
				// catch and keeps it too.
				int status = StatusEnum.Error.getValue();
				try {
					if (jsonObject.get(JFRJsonKeys.status.getValue()) != null)
						status = ((Long) jsonObject.get(JFRJsonKeys.status.getValue())).intValue();
				} catch (Exception e) {
					logger.trace("Getting Unknown Status for Object {} Error = ", jsonObject, e);

				}
				// Adds the display status and a flat ID string taken from the record's object id.
				jsonObject.put(JFRJsonKeys.mStatus.getValue(), getMapStatus(status));
				jsonObject.put(JFRJsonKeys.ID.getValue(), _id);

			}
		} catch (Exception e) {

			// Failures are only traced; the array may come back partly enriched.
			logger.trace("Exception in getting list", e);

		}
		return jsonArray;
	}

	
	/*
	 * Command to download process dump file to Dorrerio Server Path.
	 * download_file_req: FileName=%s;
	 * Tier=%s;
	 * Server=%s;
	 * Instance=%s;
	 * FileType=%s;
	 * TimeOut=60;
	 * CompressMode=0;
	 * DeleteFile=1;
	 * Path=%s;
	 */
	private String getDownloadCommand(String downloadFilePath, ProcessDumpDTO pdInfoDto) {
		// FileName is the stored name plus "." and the pid, the same name deleteFromDorrerioServer
		// later looks for; TimeOut, CompressMode and DeleteFile are fixed values.
		try {
			StringBuilder builder = new StringBuilder();
			builder.append("download_file_req:");

			builder.append("FileName=");
			builder.append(pdInfoDto.getFileName()+"."+pdInfoDto.getPid());
			builder.append(";Tier=");
			builder.append(pdInfoDto.getTier());
			builder.append(";Server=");
			builder.append(pdInfoDto.getServerN());
			builder.append(";Instance=");
			builder.append(pdInfoDto.getInstance());
			builder.append(";FileType=");
			builder.append(pdInfoDto.getFilePath());
			builder.append(";TimeOut=60");
			builder.append(";CompressMode=0");
			builder.append(";DeleteFile=1");
			builder.append(";Path=");
			builder.append(downloadFilePath+";");
			
			if (debugLevel > 0)
				logger.info("Command to download process dump file to Dorrerio Server Path : {}", builder.toString());
			return builder.toString();

		} catch (Exception e) {
			logger.error("Exception in creating download command for pid " + pdInfoDto.getPid() + " is " + e);
			return null;
		}
	}

	public void copyFromAgentToDorrerioServer(ProcessDumpDTO pdInfoDto, StringBuffer outMsg) {
		
		if(debugLevel > 0)
			logger.info("Copy from Agent to Dorrerio Server method call : {}",pdInfoDto);
			
	
		// The target directory is work
		// path/logs/TR<tr>/<partition>/server_logs/process_dumps/<tier>/<server>/<instance>, with
		// no trailing slash.
		String downloadFilePath =  Config.getWorkPath() + "/logs/TR" + pdInfoDto.getTr() + "/" + pdInfoDto.getPartition()+"/server_logs/process_dumps/" + pdInfoDto.getTier() + "/" + pdInfoDto.getServerN() + "/" + pdInfoDto.getInstance();
		try {
			logger.info("Creating directory at: {}", downloadFilePath);

			File file = new File(downloadFilePath);
			// Directories are created only when missing; a failure is logged on the record and
			// appended to outMsg, which the caller reads as a failed copy.
			if (!file.isDirectory())
				if (!file.mkdirs()) {
					addLogInMongo(LevelEnum.ERROR.getValue(), pdInfoDto.getModifyBy(),
							"Error in creating Dorrerio Server Path  " + downloadFilePath + ".", pdInfoDto.getID(),
							StatusEnum.ErrorCopy.getValue(), pdInfoDto, outMsg);
					outMsg.append("Error in creating Dorrerio Server Path " + downloadFilePath + ".");
					return;
				}
			
			// Set before the download so the stored path survives even when the copy fails, since
			// the error log call saves the DTO.
			pdInfoDto.setDorrerioServerPath(downloadFilePath);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Runs the download through AdminServer.
			if (!executeCommand(pdInfoDto, baos, outMsg, getDownloadCommand(downloadFilePath, pdInfoDto), true)) {
				StringBuffer buffer = new StringBuffer();
				String commandOutput = new String(baos.toByteArray(), StandardCharsets.UTF_8);
				buffer.append("Error in copying process dump file due to: \n");
				
				buffer.append(commandOutput);
				buffer.append(outMsg);
				addLogInMongo(LevelEnum.ERROR.getValue(), pdInfoDto.getModifyBy(), buffer.toString(),
						pdInfoDto.getID(), StatusEnum.ErrorCopy.getValue(), pdInfoDto, outMsg);
				
				return;
			}
			// Cleared on success so the caller's length check passes.
			outMsg.setLength(0);
			if(debugLevel > 0){
			
				String commandOutput = new String(baos.toByteArray(), StandardCharsets.UTF_8);
				logger.info("Copy done on Dorrerio Server path " + commandOutput);
			}
			// If this save fails, whatever update writes into outMsg makes the caller treat the
			// copy as failed.
			if (!update(gson.toJson(pdInfoDto), pdInfoDto.getID(), outMsg)) {
				return;
			}

		} catch (Exception se) {
			logger.error("Exception in copying process dump file: {}", se.getMessage(), se);
			// Exceptions also reach the caller through outMsg.
			outMsg.append("Exception in copying process dump file: " + se);
		}
	}

	public ProcessDumpDTO convertToObject(ProcessDumpDTO pdInfoDTO, JSONObject jsonObject) {
		// Fields come from the JSON; the ID, user and modifyBy from the given DTO then override
		// the parsed values.
		ProcessDumpDTO pdInfoDTONew = gson.fromJson(jsonObject.toString(), ProcessDumpDTO.class);
		pdInfoDTONew.setID(pdInfoDTO.getID());
		pdInfoDTONew.setUser(pdInfoDTO.getUser());
		pdInfoDTONew.setModifyBy(pdInfoDTO.getModifyBy());
		return pdInfoDTONew;
	}

	/**
	 * Delete record from Dorrerio Server
	 * @param pdInfoDto
	 * @return
	 */
	public JSONObject deleteFromDorrerioServer(ProcessDumpDTO pdInfoDto) {
		JSONObject jsonObject = new JSONObject();
		// Rebuilt from the stored server path, name and ".pid", as written by the download.
		String downloadFilePath = pdInfoDto.getDorrerioServerPath() + "/" + pdInfoDto.getFileName() + "." + pdInfoDto.getPid();
		if(debugLevel > 0)
			logger.info("Download File Path {}", downloadFilePath);
		File downloadFile = new File(downloadFilePath);
		StringBuffer errMsg = new StringBuffer();
		try {
			// Refuses any path outside the process_dumps layout before touching the record or the
			// file.
			if (!isInProcessDumpsDirectory(downloadFile)) {
				jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
				jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in deleting file '" + downloadFilePath + "'");
				return jsonObject;
			}
			// The record is deleted before the file, so a later missing file or failed delete
			// leaves no record behind.
			if (!delete(pdInfoDto.getID(), errMsg)) {
				addLogInMongo(LevelEnum.ERROR.getValue(), pdInfoDto.getModifyBy(), "Error in deleting from Mongo DB",
						pdInfoDto.getID(), StatusEnum.ErrorDorrerioDelete.getValue(), pdInfoDto, errMsg);
				jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.WARNING);
				jsonObject.put(ResultJsonKeys.msg.getValue(),
						"Error in deleting file '" + downloadFilePath + "'\n" + errMsg.toString());
				return jsonObject;
			}
			// A file that is already gone yields WARNING, though the record was removed.
			if (!downloadFile.exists()) {
				jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.WARNING);
				jsonObject.put(ResultJsonKeys.msg.getValue(), "File '" + pdInfoDto.getFileName() + "' does not exists.");

			} else if (!downloadFile.delete()) {
				jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
				jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in deleting file '" + downloadFilePath + "'");
			} else {
				jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
				jsonObject.put(ResultJsonKeys.msg.getValue(), "File deleted successfully on path '" + downloadFilePath);
			}

			return jsonObject;

		} catch (Exception e) {
			jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
			jsonObject.put(ResultJsonKeys.msg.getValue(),
					"Error in deleting file '" + downloadFilePath + "'\n" + e.getMessage());

			addLogInMongo(LevelEnum.ERROR.getValue(), pdInfoDto.getModifyBy(),
					"Error in deleting  file from Dorrerio Server", pdInfoDto.getID(),
					StatusEnum.ErrorDorrerioDelete.getValue(), pdInfoDto, errMsg);
			logger.error("Exception {}", e);
			return jsonObject;
		}
	}

	private boolean isInProcessDumpsDirectory(File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links before the prefix test.
		Path base = new File(Config.getWorkPath() + "/logs").getCanonicalFile().toPath();
		Path target = file.getCanonicalFile().toPath();
		if (!target.startsWith(base))
			return false;
		Path relative = base.relativize(target);
		// E.g. logs/TR5/7/server_logs/process_dumps/T1/S1/I1/name.123 relativizes to 8 names, with
		// server_logs at index 2 and process_dumps at index 3, so it passes.
		return relative.getNameCount() > 4 && relative.getName(2).toString().equals("server_logs")
				&& relative.getName(3).toString().equals("process_dumps");
	}

	/**
	 * Running, StillRunning and Copying all show as in progress, with differing capitalisation;
	 * ErrorAgentDelete shows as Completed; any unlisted value shows as Error.
	 */
	public String getMapStatus(int status) {

		if (status == StatusEnum.Running.getValue())
			return "In Progress";
		if (status == StatusEnum.StillRunning.getValue())
			return "In progress";
		if (status == StatusEnum.Completed.getValue())
			return StatusEnum.Completed.toString();
		if (status == StatusEnum.ErrorAgentDelete.getValue())
			return StatusEnum.Completed.toString();
		if (status == StatusEnum.Stopped.getValue())
			return "Stopping";
		if (status == StatusEnum.Copying.getValue())
			return "In progress";
		return StatusEnum.Error.toString();
	}

	public ProcessDumpDTO addLogInMongo(int level, String user, String msg, String id, int statusEnum,
			ProcessDumpDTO pdInfoDto, StringBuffer errMsg) {
		// With no DTO given, the record is loaded by id; if it is not found, null is returned and
		// nothing is logged on a record.
		try {
			logger.info("Id {}, level {}, user {}, status {} and \n message {}", id, level, user, statusEnum, msg);
			if (pdInfoDto == null) {
				JSONObject jsonObject = getRecordById(id, errMsg);
				if (jsonObject == null) return pdInfoDto;
				logger.info("Get Object by Id {} and \n Object  {} and \n message {}", id, jsonObject, errMsg);
				pdInfoDto = gson.fromJson(jsonObject.toString(), ProcessDumpDTO.class);
				pdInfoDto.setID(id);
			}
			// -1 means leave the status unchanged.
			if (statusEnum != -1) pdInfoDto.setStatus(statusEnum);
			pdInfoDto.addLogs(level, user, msg);
			// Each call saves the whole in-memory DTO, so it also overwrites any other stored
			// fields with the DTO's current values.
			boolean flag = update(gson.toJson(pdInfoDto), pdInfoDto.getID(), errMsg);
			if (!flag) {
				logger.error("Error in adding log in mongo {}. Error message {}", pdInfoDto, errMsg);
			}
		} catch (Exception e) {
			// Exceptions are only traced; the caller still gets the DTO back.
			logger.trace("Error in adding log in mongo {}. Error message {}", pdInfoDto, errMsg);
		}
		return pdInfoDto;
	}

	
	public String getDataForAppAgentFromNDC(ProcessDumpDTO pdInfoDto)
	{
		HashMap<String, String> customHeaderList = new HashMap<String, String>();
		// Rebuilds the file name with the current time, replacing the one set before the insert;
		// the download and the later saves use this new name.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		pdInfoDto.setFileName(
				pdInfoDto.getTier() + "_" + pdInfoDto.getServerN() + "_" + pdInfoDto.getInstance() + "_" + sdf.format(timestamp));
	customHeaderList.put("Command", "captureProcessCoreDump");
	customHeaderList.put("coreDumpCommandPath", AGENT_PATH);
	customHeaderList.put("coreDumpFileName", pdInfoDto.getFileName());
	customHeaderList.put("ExecuteForceFully", "0");
	// TestRun and PartitionIdx are taken from the DTO as filled in by takeProcessDump.
	customHeaderList.put("TestRun", Integer.toString(pdInfoDto.getTr()));
	customHeaderList.put("PartitionIdx", Long.toString(pdInfoDto.getPartition()));
	NDCMessageParameters ndcMsgParam = new NDCMessageParameters();
	ndcMsgParam.setTierName(pdInfoDto.getTier());
	ndcMsgParam.setServerName(pdInfoDto.getServerN());
	ndcMsgParam.setInstanceName(pdInfoDto.getInstance());
	ndcMsgParam.setVersion("2.0");
	ndcMsgParam.setConnection("new");
	ndcMsgParam.setNdMsgName("nd_control_req");
	ndcMsgParam.setBodyContentType("json");
	// 600000 ms is ten minutes to wait for the dump reply.
	ndcMsgParam.setTimeOut(600000L);
	ndcMsgParam.setCustomHeaderList(customHeaderList);
	NDCConnectionMessage ndcMsgConObj = new NDCConnectionMessage();
	  // The raw reply string is returned; executeCommand decides failure by looking for "Error" in
	  // it.
	  return ndcMsgConObj.getDataFromNDC(ndcMsgParam, true);
	}
	
}
