/*
 * Takes thread dumps from monitored servers, keeps a record of each run, and turns dump text into
 * summaries for display. takeThreadDump starts a background loop. Each pass inserts a record,
 * builds and runs a command through either an application-agent request or a machine-agent file
 * download, parses the reply, and updates the record with status, log entries and file path. The
 * reading methods find stored dump files inside the work directory and decompress them when
 * needed. The parsing methods then split the text into per-thread entries, deadlock groups and
 * hot-stack groups. The two hot-stack scans share commonIndex and write to instance maps, so one
 * instance should run only one scan at a time.
 */
package com.dorrerio.diagnosticTools.services.impl;

import com.dorrerio.cavmon.client.AdminServer;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.DiagnosticToolEnum;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.JFRJsonKeys;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.ResultJson;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.ResultJsonKeys;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.ResultTypeEnum;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.StatusEnum;
import com.dorrerio.diagnosticTools.dto.DeadlockInfoDTO;
import com.dorrerio.diagnosticTools.dto.SummaryHotStackDTO;
import com.dorrerio.diagnosticTools.dto.ThreadDumpDTO;
import com.dorrerio.diagnosticTools.dto.ThreadDumpParserDTO;
import com.dorrerio.diagnosticTools.dto.ThreadDumpStatisticsOBJ;
import com.dorrerio.diagnosticTools.services.DiagnosticRecordsService;
import com.dorrerio.diagnosticTools.services.DiagnosticToolsUtility;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pac1.Bean.Config;
import pac1.Bean.NDCMessage.NDCConnectionMessage;
import pac1.Bean.NDCMessage.NDCMessageParameters;
import pac1.Bean.PartitionInfoUtils;
import pac1.Bean.rptUtilsBean;

public class ThreadDumpDiagnosticActions extends DiagnosticRecordsService{
  private final String THREAD_DUMP_LOCAL_FILE_PATH = "/tmp/dump.txt";
  /**
   * Builds the timestamp part of local dump file names, which end in
   * year_month_day_hour_minute_second followed by _td.txt.
   */
  private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

  private static final Logger logger = LogManager.getLogger(ThreadDumpDiagnosticActions.class);
  /**
   * When true, parsedThreadDump builds a thread's state from the header tokens that have no '='. A
   * last token containing ':' gives a null state instead.
   */
  static boolean isJRocket = false;

  /**
   * Holds the indices of stacks already grouped, each wrapped in commas, such as ",3,,7,". Both
   * hot-stack scans reset it at the start and test it with indexOf(",j,") so a stack joins at most
   * one group.
   */
  String commonIndex="";
  
  private final String SCHEDULE_TASK = "cav_schedule_task";
  
	/**
	 * Filled by parsedDeadlockForSummary. The key joins the deadlocked thread names, such as
	 * "Thread-1_Thread-2_", and the value holds one DeadlockInfoDTO per thread in the order the
	 * dump lists them.
	 */
	HashMap<String, ArrayList<DeadlockInfoDTO>> summarizedDeadlockMap=new HashMap<String, ArrayList<DeadlockInfoDTO>>();

	public HashMap<String, ArrayList<DeadlockInfoDTO>> getSummarizedDeadlockMap() {
		return summarizedDeadlockMap;
	}

	public void setSummarizedDeadlockMap(HashMap<String, ArrayList<DeadlockInfoDTO>> summarizedDeadlockMap) {
		this.summarizedDeadlockMap = summarizedDeadlockMap;
	}

  /**
   * Appends "_" and the test run to the inherited CAV_DIAGNOSTICS_TOOL_RECORDS name, so tr 22222
   * adds the suffix "_22222". This constructor leaves ndcIP and ndcPort unset, and executeCommand
   * passes them to AdminServer.
   */
  public ThreadDumpDiagnosticActions(int tr, DiagnosticToolEnum diagnosticToolEnum) {
    this.tr = tr;
    CAV_DIAGNOSTICS_TOOL_RECORDS = CAV_DIAGNOSTICS_TOOL_RECORDS + "_" + tr;
    this.diagnosticToolEnum = diagnosticToolEnum;
  }

  /**
   * Same as the two-argument constructor, but also stores the address and port that executeCommand
   * hands to AdminServer for machine-agent dumps.
   */
  public ThreadDumpDiagnosticActions(int tr, DiagnosticToolEnum diagnosticToolEnum, String ndcIP, int ndcPort) {
    this.tr = tr;
    CAV_DIAGNOSTICS_TOOL_RECORDS = CAV_DIAGNOSTICS_TOOL_RECORDS + "_" + tr;
    this.diagnosticToolEnum = diagnosticToolEnum;
    this.ndcIP = ndcIP;
    this.ndcPort = ndcPort;
  }

  /**
   * Returns as soon as the worker thread starts, so a SUCCESS code means the dumps were started,
   * not that they succeeded. Results of each pass reach the stored records through threadDump. The
   * same errMsg buffer is shared with the worker thread, which clears it during each pass.
   */
  public JSONObject takeThreadDump(ThreadDumpDTO tdInfoDto) {

    JSONObject resultObj = new JSONObject();
    StringBuffer errMsg = new StringBuffer();
    try {
      int hashCode = tdInfoDto.hashCode();
      if (debugLevel > 0)
        logger.info("{}: Starting thread dump. Data {}", hashCode, tdInfoDto);

      tdInfoDto.setModifyBy(tdInfoDto.getUser());
      PartitionInfoUtils partitionInfo = new PartitionInfoUtils();

      // A zero or negative count is raised to 1, so at least one dump is always taken.
      if(tdInfoDto.getCount() <= 0) {
        tdInfoDto.setCount(1);
      }

      // A nonzero byte means the alert-manager check has already filled resultObj. That result is
      // returned without taking any dump.
      Byte b = DiagnosticToolsUtility.checkAndProcessAlertManagerRequest(tdInfoDto, errMsg, resultObj);
      if (!b.equals((byte) 0)) {
        return resultObj;
      }

      Runnable run = new Runnable() {
        @Override
        public void run() {
          // Kept because the loop counts getCount() down to zero; the original value is put back
          // after the loop.
          int totalCount = tdInfoDto.getCount();
          while (tdInfoDto.getCount() > 0) {
            logger.info("{}: Going to start take thread dump with count {} total count {} ", hashCode, tdInfoDto.getCount(), totalCount);
            long startTime = System.currentTimeMillis();
            // Clearing the ID makes threadDump insert a new record on every pass instead of
            // reusing the previous one.
            tdInfoDto.setID(null);
            tdInfoDto.setStatus(DiagnosticConstants.StatusEnum.Running.getValue());
            threadDump(tdInfoDto, errMsg, partitionInfo);
            long diffTime = System.currentTimeMillis() - startTime;
            // Paces the passes to the interval. With an interval of 60000 and a pass lasting
            // 15000, the thread sleeps 45000. A pass longer than the interval starts the next one
            // at once, and an interval of 0 means no pause.
            if (tdInfoDto.getInterval() > 0 && diffTime < tdInfoDto.getInterval()) {
              try {
                Thread.sleep(tdInfoDto.getInterval() - diffTime);
              } catch (InterruptedException e) {
                // An interrupt ends the worker with an unchecked exception. The remaining passes
                // and the alert callback are then skipped.
                throw new RuntimeException(e);
              }
            }
            tdInfoDto.setCount(tdInfoDto.getCount() - 1);
            logger.info("{}: Thread dump executed successfully for count {} total count {} ", hashCode, tdInfoDto.getCount(), totalCount);
          }
          // Restores the requested count so the alert callback below and later readers of the DTO
          // see the total, not zero.
          tdInfoDto.setCount(totalCount);

          /** Check and send data for alert manager **/
          if(DiagnosticConstants.TriggeredBy.ALERT_MANAGER.getValue().equals(tdInfoDto.getTriggeredBy())) {
            DiagnosticToolsUtility.setDataForCallbackToAlert(tdInfoDto.getAlertId(), tdInfoDto.getSuccessCount(), tdInfoDto.getCount(), tdInfoDto.getUrl(), tdInfoDto.getType());
          }
        }
      };

      // The worker runs on a plain new thread each call, so overlapping requests each get their
      // own loop over their own DTO.
      Thread dumpThread = new Thread(run);
      dumpThread.start();

      // errMsg is copied at this moment. Anything the worker appends later does not reach this
      // reply.
      resultObj.put(ResultJson.details.getValue(), "Taking thread dump on server " + tdInfoDto.getServerN() + "\n" + errMsg.toString());
      resultObj.put(ResultJson.code.getValue(), DiagnosticConstants.StatusCodeEnum.SUCCESS.getValue());
    } catch (Exception e) {
      errMsg.append("Exception in taking thread dump on server " + tdInfoDto.getServerN() + ": " + e.toString());
      resultObj.put(ResultJson.details.getValue(), errMsg.toString());
      resultObj.put(ResultJson.code.getValue(), DiagnosticConstants.StatusCodeEnum.FAIL.getValue());
      logger.error("Exception in taking thread dump : {}", e);
    }
    return resultObj;
  }

  /**
   * Runs one pass: insert a record, run the command, parse the output, then write the final DTO
   * back with update. The returned JSON is built here, but the worker loop in takeThreadDump does
   * not use it.
   */
  private JSONObject threadDump(ThreadDumpDTO tdInfoDto, StringBuffer errMsg, PartitionInfoUtils partitionInfo) {

    JSONObject resultObj = new JSONObject();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    // Resolves the partition for this test run and stores it on the DTO. getDataForAppAgentFromNDC
    // later sends it as PartitionIdx, so this must happen before the command runs.
    String partition = partitionInfo.getCurrentPartitionNameByTestRunNumber(tdInfoDto.getTr());
    if (partition != null) {
      tdInfoDto.setPartition(Long.parseLong(partition));
    }

    tdInfoDto.setLogs(new ArrayList<>());
    tdInfoDto.setStartTS(System.currentTimeMillis());
    // If insert fails, the pass still goes on to run the command, but the DTO has no ID, so the
    // later log and update calls target a null ID.
    if (!insert(gson.toJson(tdInfoDto), errMsg)) {
      resultObj.put(ResultJson.code.getValue(), DiagnosticConstants.StatusCodeEnum.WARNING.getValue());
      resultObj.put(ResultJson.details.getValue(), errMsg.toString());
      logger.error("Error in inserting data in mongodb. Error message: {}", errMsg.toString());
    } else {
      // Takes the new record's ID from the inherited objectId field that insert leaves behind.
      tdInfoDto.setID(objectId);
      resultObj.put(ResultJson.code.getValue(), DiagnosticConstants.StatusCodeEnum.SUCCESS.getValue());
      resultObj.put(ResultJson.details.getValue(), "Thread dump taken successfully on server " + tdInfoDto.getServerN());
      addLogInMongo(DiagnosticConstants.LevelEnum.INFO.getValue(), tdInfoDto.getModifyBy(), "Starting Thread Dump...", tdInfoDto.getID(), -1, tdInfoDto, errMsg);
    }
    
    // Clears the buffer so messages from the insert step do not prefix the command's error text.
    errMsg.setLength(0);

    // On failure, the record gets the command's captured output followed by the error text, with
    // Error status. No parsing is attempted and the success count is not raised.
    if (!executeCommand(tdInfoDto, baos, errMsg)) {
      StringBuffer buffer = new StringBuffer();
      String commandOutput = new String(baos.toByteArray());
      buffer.append(commandOutput);
      buffer.append(errMsg);

      resultObj.put(ResultJson.code.getValue(), DiagnosticConstants.StatusCodeEnum.FAIL.getValue());
      resultObj.put(ResultJson.details.getValue(), buffer.toString());
      addLogInMongo(DiagnosticConstants.LevelEnum.ERROR.getValue(), tdInfoDto.getModifyBy(), buffer.toString(), tdInfoDto.getID(), DiagnosticConstants.StatusEnum.Error.getValue(), tdInfoDto, errMsg);

      logger.error("Error in taking thread dump: {}", resultObj.get(ResultJsonKeys.details.getValue()));
      return resultObj;
    }

    addLogInMongo(DiagnosticConstants.LevelEnum.INFO.getValue(), tdInfoDto.getModifyBy(), "Thread dump command executed successfully on Agent.",
        tdInfoDto.getID(), DiagnosticConstants.StatusEnum.Running.getValue(), tdInfoDto, errMsg);

    errMsg.setLength(0);

    String commandOutput = new String(baos.toByteArray());
    boolean status = false;
    // Must choose the same branch as executeCommand. Non-dotnet application agents return a status
    // reply, while everything else downloads a file whose path is now in getFilePath().
    if (tdInfoDto.isAppAgentEnabled() && !tdInfoDto.getAgentType().equalsIgnoreCase("dotnet"))
      status = parseOutputFromApplicationAgent(tdInfoDto, commandOutput, errMsg);
    else
      status = parseOutputFromMachineAgent(tdInfoDto, commandOutput, errMsg);

    // Only a parse that returns true increments the success count passed to the alert callback.
    if (status)
      tdInfoDto.increaseSuccessCount();

    // The final update stores the whole DTO, including the status and logs set by addLogInMongo
    // during parsing. Only a failure here changes the returned code to WARNING.
    if (!update(gson.toJson(tdInfoDto), tdInfoDto.getID(), errMsg)){
    	resultObj.clear();
    	resultObj.put(ResultJson.code.getValue(), DiagnosticConstants.StatusCodeEnum.WARNING.getValue());
    	resultObj.put(ResultJson.details.getValue(), errMsg.toString());
    }
    return resultObj;
  }

  /**
   * Writes the command result into baos and returns whether it succeeded. Error text goes into
   * errMsg.
   */
  private boolean executeCommand(ThreadDumpDTO tdInfoDto, ByteArrayOutputStream baos, StringBuffer errMsg) {

    // Must run first because getThreadDumpCommand sets the temp file path that the machine-agent
    // command names after -l.
    String cmdArgs = getThreadDumpCommand(tdInfoDto);
    try {
      Charset charset = StandardCharsets.UTF_8;
      AdminServer adminServer = null;
      PrintStream printStream = new PrintStream(baos, true, charset.name());

      if (debugLevel > 0)
        logger.info("Going to execute command for taking thread dump : {}", cmdArgs);

      if (cmdArgs == null) {
        errMsg.append("Error in making thread dump request");
        return false;
      }

      // For non-dotnet application agents the built cmdArgs string is only checked for null and
      // logged. The real request goes out through getDataForAppAgentFromNDC with its own headers.
      if (tdInfoDto.isAppAgentEnabled() && !tdInfoDto.getAgentType().equalsIgnoreCase("dotnet")) {
        String result = getDataForAppAgentFromNDC(tdInfoDto);

        if (debugLevel > 0)
          logger.info("Result data for application agent: {}", result);

        // Any reply containing "Error" counts as failure. When "Error=" is present, the text after
        // it, minus the last two characters, becomes the message. For example,
        // "x;Error=Timeout;\n" gives "Timeout".
        if (result.contains("Error")) {
          int startIndex = result.indexOf("Error=");
          if (startIndex != -1) {
            result = result.substring(startIndex + "Error=".length(), result.length() - 2);
          }
          errMsg.append(result);
          return false;
        }
        printStream.print(result);
        return true;
      } else {
        // Sets up the local destination file before the download. createThreadDumpFilePath returns
        // null if it fails.
        String filePath = createThreadDumpFilePath(tdInfoDto);
        tdInfoDto.setFilePath(filePath);
        adminServer = new AdminServer(tdInfoDto.getTr(), null, tdInfoDto.getTier(), tdInfoDto.getServerip(), tdInfoDto.getServerN(), AdminServer.DEFAULT_BOUND_MODE,
            ndcIP, ndcPort, errMsg, true);

        // The command output goes into baos through printStream, and the dump itself is downloaded
        // to filePath, which parseOutputFromMachineAgent reads next.
        boolean result = adminServer.runCmdDownloadFile(cmdArgs, filePath, printStream, true);
        logger.info("Successfully executed command {} for tier {}, server IP {}, server name {}, instance {}, file path {} with result {}",
          cmdArgs, tdInfoDto.getTier(), tdInfoDto.getServerip(), tdInfoDto.getServerN(), tdInfoDto.getInstance(), tdInfoDto.getFilePath(), result);
        return result;
      }
    } catch (Exception e) {
      errMsg.append("Exception in executing command. " + e.toString());
      logger.error("Exception in executing command {}. Error message: {}", cmdArgs, errMsg.toString());
      return false;
    }
  }

  /**
   * Sets getFilePath() to the global temp path for the server's OS (Windows or otherwise) as a
   * side effect. Returns null on any exception, which executeCommand reports as a request error.
   */
  private String getThreadDumpCommand(ThreadDumpDTO tdInfoDto) {
    try {
      StringBuilder builder = new StringBuilder();
      if (tdInfoDto.getMachineType().equalsIgnoreCase("Windows"))
        tdInfoDto.setFilePath(DiagnosticToolsAdvsettings.advSettingsDTO.getGlobal().getWinTempPath());
      else
        tdInfoDto.setFilePath(DiagnosticToolsAdvsettings.advSettingsDTO.getGlobal().getTempPath());

      // Builds a semicolon-separated key=value request after the "nd_meta_data_req:" prefix. An
      // example is
      // "nd_meta_data_req:action=get_thread_dump;Tier=t;Server=s;Instance=i;CompressMode=1;TestNum=22222;agentType=java;"
      // followed by a newline and a quote.
      if (tdInfoDto.isAppAgentEnabled() && !tdInfoDto.getAgentType().equalsIgnoreCase("dotnet")) {
        builder.append("nd_meta_data_req:action=get_thread_dump");
        builder.append(";Tier=");
        builder.append(tdInfoDto.getTier());
        builder.append(";Server=");
        builder.append(tdInfoDto.getServerN());
        builder.append(";Instance=");
        builder.append(tdInfoDto.getInstance());
        builder.append(";CompressMode=");
        builder.append(tdInfoDto.getIsCompressed());
        builder.append(";TestNum=");
        builder.append(tdInfoDto.getTr());
        builder.append(";agentType=");
        builder.append(tdInfoDto.getAgentType());
        builder.append(";\n\"");
      } else {
        // The machine-agent command passes the pid, a fixed -w value, the user, the remote temp
        // path set above and the compress flag.
        builder.append("nsi_get_java_thread_dump -p ");
        builder.append(tdInfoDto.getPid());
        builder.append(" -w ");
        builder.append(3600000);
        builder.append(" -u ");
        builder.append(tdInfoDto.getUser());
        builder.append(" -l ");
        builder.append(tdInfoDto.getFilePath());
        builder.append(" -c ");
        builder.append(tdInfoDto.getIsCompressed());
      }

      logger.info("Copy done on Examplecorp Server path " + tdInfoDto.getFilePath());

      return builder.toString();
    } catch (Exception e) {
      logger.error("Exception in creating command arguments : {}", e);
      return null;
    }
  }

  /**
   * Reads a reply shaped as status:path. Only the status "Success" counts, and then the DTO's file
   * path becomes the local server_logs copy. Every outcome is also logged to the record through
   * addLogInMongo.
   */
  private boolean parseOutputFromApplicationAgent(ThreadDumpDTO tdInfoDTO, String output, StringBuffer errMsg) {

    try {
      if (debugLevel > 0)
        logger.info("Output : {}", output);
      if (output == null || output.equals("")) {
        return false;
      }
      String dumpPath = "";
      String status = null;
      // For example, "Success:thread_dumps/t/a_td.txt" splits into the status "Success" and the
      // relative path. A reply with no ':' is logged as an error and returns false.
      String[] resultStrArr = output.split(":");
      if (resultStrArr.length < 2) {
        addLogInMongo(DiagnosticConstants.LevelEnum.ERROR.getValue(), tdInfoDTO.getModifyBy(), "Error in taking thread dump " + output,
            tdInfoDTO.getID(), DiagnosticConstants.StatusEnum.Error.getValue(), tdInfoDTO, errMsg);
        return false;
      }

      // Builds the local path from the work path, test run, the partition stored by threadDump,
      // and the relative path the agent returned.
      dumpPath = Config.getWorkPath() + "/logs/TR" + tdInfoDTO.getTr() + "/" + tdInfoDTO.getPartition()
          + "/server_logs/" + resultStrArr[1];
      status = resultStrArr[0];

      if (debugLevel > 0)
        logger.info("Status : {} Dump Path : {} ", status, dumpPath);
      StringBuilder data = new StringBuilder();

      String str = "";
      if (status.equals("Success")) {
        str = "Pass::" + dumpPath;
        data.append(str);
        tdInfoDTO.setFilePath(dumpPath);
        errMsg.append("Thread dump taken successfully on server " + tdInfoDTO.getServerN());
        addLogInMongo(DiagnosticConstants.LevelEnum.INFO.getValue(), tdInfoDTO.getModifyBy(), errMsg.toString(), tdInfoDTO.getID(), DiagnosticConstants.StatusEnum.Completed.getValue(),
            tdInfoDTO, errMsg);
        logger.info("Message : {}", errMsg.toString());
        return true;
      }

      // For a failed status, every part after the first is joined without the ':' separators. So
      // "Fail:no:pid" adds "nopid" to errMsg.
      str = "Fail::" + status;
      data.append(str);
      for (int i = 1; i < resultStrArr.length; i++) {
        errMsg.append(resultStrArr[i]);
      }

      addLogInMongo(DiagnosticConstants.LevelEnum.ERROR.getValue(), tdInfoDTO.getModifyBy(), "Error in taking thread dump " + errMsg.toString(), tdInfoDTO.getID(),
          DiagnosticConstants.StatusEnum.Error.getValue(), tdInfoDTO, errMsg);
      logger.error("Message : {}", errMsg.toString());
      return false;
    } catch (Exception e) {
      errMsg.append("Error in parsing output from Application Agent on server " + tdInfoDTO.getServerN() + ", " + e.toString());
      logger.error("Exception in parsing output from Application Agent : {}", errMsg.toString(), e);
      addLogInMongo(DiagnosticConstants.LevelEnum.ERROR.getValue(), tdInfoDTO.getModifyBy(), errMsg.toString(), tdInfoDTO.getID(), DiagnosticConstants.StatusEnum.Error.getValue(),
          tdInfoDTO, errMsg);
      return false;
    }
  }

  /**
   * Judges the download by its first five lines. If they contain the agent's error text, the file
   * is deleted and the record gets Error status. Otherwise the record gets Completed and the file
   * is kept.
   */
  public boolean parseOutputFromMachineAgent(ThreadDumpDTO tdInfoDto, String output, StringBuffer errMsg) {
    FileInputStream fis = null;
    BufferedReader reader = null;
    try {
      File dumpFilePath = new File(tdInfoDto.getFilePath());

      if (debugLevel > 0)
        logger.info("Dump Path : {} ", tdInfoDto.getFilePath());
      // Reads the file at getFilePath(), which executeCommand set to the local download path. The
      // output argument is not read here.
      fis = new FileInputStream(dumpFilePath);
      reader = new BufferedReader(new InputStreamReader(fis));
      String line = "";
      StringBuilder sbTemp = new StringBuilder();
      for (int i = 0; (line = reader.readLine()) != null && i < 5; i++) {
        sbTemp.append(line);
      }
      if (sbTemp.toString().contains("Error in getting thread dump")) {
        String str = "Fail::" + sbTemp.toString();
        errMsg.append(str);
        // The delete result is ignored. A file that cannot be removed stays on disk while the
        // record still gets Error status.
        dumpFilePath.delete();
        addLogInMongo(DiagnosticConstants.LevelEnum.ERROR.getValue(), tdInfoDto.getModifyBy(), "Error in taking thread dump " + sbTemp.toString(),
            tdInfoDto.getID(), DiagnosticConstants.StatusEnum.Error.getValue(), tdInfoDto, errMsg);
        return false;
      } else {
        String str = "Pass::" + dumpFilePath;
        errMsg.append(str);
        addLogInMongo(DiagnosticConstants.LevelEnum.INFO.getValue(), tdInfoDto.getModifyBy(), "Thread dump completed",
            tdInfoDto.getID(), DiagnosticConstants.StatusEnum.Completed.getValue(), tdInfoDto, errMsg);
      }
      return true;
    } catch (Exception e) {
      errMsg.append("Exception in parsing output from Machine Agent : " + e.toString());
      logger.error(errMsg.toString());
      addLogInMongo(DiagnosticConstants.LevelEnum.ERROR.getValue(), tdInfoDto.getModifyBy(), "Exception in parsing output from Machine Agent.",
          tdInfoDto.getID(), DiagnosticConstants.StatusEnum.Error.getValue(), tdInfoDto, errMsg);
      return false;
    } finally {
      try {
        if (fis != null)
          fis.close();
        if (reader != null)
          reader.close();
      } catch (Exception e) {
        logger.error("Exception in closing file stream from Machine Agent: {}", e);
      }
    }
  }

  /**
   * Runs one sample dump against a loopback address with test run 22222, taking the machine-agent
   * path because agentType is "cmon".
   */
  public static void main(String[] args) {
    ThreadDumpDTO tdInfoDTO = new ThreadDumpDTO();
    tdInfoDTO.setTr(22222);
    tdInfoDTO.setTier("examplecorp");
    tdInfoDTO.setServerN("examplecorp");
    tdInfoDTO.setInstance("Instance_1");
    tdInfoDTO.setPid("2597488");
    tdInfoDTO.setUser("examplecorp");
    tdInfoDTO.setAgentType("cmon");
    tdInfoDTO.setType(DiagnosticToolEnum.ThreadDump);
    ThreadDumpDiagnosticActions tdObj = new ThreadDumpDiagnosticActions(22222, DiagnosticToolEnum.ThreadDump, "127.0.0.1", 7892);
    tdObj.takeThreadDump(tdInfoDTO);
  }

  /**
   * Creates an empty local file for the download and returns its path, or null on any failure. It
   * also sets the DTO's start time and partition.
   */
  private String createThreadDumpFilePath(ThreadDumpDTO tdInfoDto) throws FileNotFoundException {
    try {
      File threadDirPath = null;
      File dumpFilePath = null;
      PartitionInfoUtils partitionInfo = new PartitionInfoUtils();
      // The partition is looked up with this.tr, while the directory below uses tdInfoDto.getTr().
      // The two normally match because the constructor takes the run number.
      String partition = partitionInfo.getCurrentPartitionNameByTestRunNumber(this.tr);
      tdInfoDto.setStartTS(System.currentTimeMillis());

      if (partition != null) {
        tdInfoDto.setPartition(Long.parseLong(partition));
      }
      Timestamp timestamp = new Timestamp(System.currentTimeMillis());
      String strTimeStamp = sdf.format(timestamp) + "_td.txt";

      // The layout is
      // workPath/logs/TR<tr>/<partition>/server_logs/thread_dumps/<tier>/<server>/<instance>. The
      // file name is tier_server_instance_<timestamp>_td.txt, with ".gz" added when the compress
      // flag is "1".
      String dirPath = Config.getWorkPath() + "/logs/TR" + tdInfoDto.getTr() + "/" + partition
          + "/server_logs/thread_dumps/" + tdInfoDto.getTier() + "/" + tdInfoDto.getServerN() + "/" + tdInfoDto.getInstance();

      String filePath = dirPath + "/" + tdInfoDto.getTier() + "_" + tdInfoDto.getServerN() + "_" + tdInfoDto.getInstance() + "_" + strTimeStamp;

      if (tdInfoDto.getIsCompressed().trim().equals("1")) {
        filePath += ".gz";
      }

      threadDirPath = new File(dirPath);
      dumpFilePath = new File(filePath);
      // mkdirs is called only when the directory is missing. If it fails, createNewFile below
      // throws and the method returns null.
      if (!threadDirPath.exists() && threadDirPath.mkdirs()) {
        if (debugLevel > 0)
          logger.info("Directories created successfully");
      }
      // The file is created up front so its permissions can be set before the download writes into
      // it.
      dumpFilePath.createNewFile();

      rptUtilsBean.changeFilePerm(dumpFilePath.getAbsolutePath(), "examplecorp", "examplecorp", "775");
      return filePath;
    } catch (Exception e) {
      logger.error("Exception in creating thread dump file path : {}", e);
    }
    return null;
  }

  /**
   * Lists the stored records and adds two fields to each. mStatus is the display text from
   * getMapStatus and ID is the string from getOID.
   */
  @SuppressWarnings("unchecked")
  public JSONArray getThreadDumpList(StringBuffer errMsg) {
    JSONArray jsonArray = new JSONArray();
    try {

      jsonArray = list(errMsg);

      if (debugLevel > 0)
        logger.info("Thread dump list count : {} ", jsonArray.size());

      for (int i = 0; i < jsonArray.size(); i++) {
        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
        String _id = getOID(jsonObject);
        // Records with no status, or with a status that is not a Long, show as Error.
        int status = DiagnosticConstants.StatusEnum.Error.getValue();
        try {
          if (jsonObject.get(JFRJsonKeys.status.getValue()) != null)
            status = ((Long) (jsonObject.get(JFRJsonKeys.status.getValue()))).intValue();
        } catch (Exception e) {
          logger.trace("Getting Unknown Status for Object {} Error : ", jsonObject, e);
        }
        jsonObject.put(JFRJsonKeys.mStatus.getValue(), getMapStatus(status));
        jsonObject.put(JFRJsonKeys.ID.getValue(), _id);
      }

      if (jsonArray != null)
        return jsonArray;
    } catch (Exception e) {
      logger.error("Exception in getting thread dump list :{}", e);
    }
    return jsonArray;
  }

  /**
   * Maps stored status codes to display text. Running, StillRunning and Copying show "In
   * Progress", Stopped shows "Stopping", Completed and ErrorAgentDelete show Completed, and any
   * other code shows Error.
   */
  public String getMapStatus(int status) {

    if (status == DiagnosticConstants.StatusEnum.Running.getValue())
      return "In Progress";
    else if (status == DiagnosticConstants.StatusEnum.StillRunning.getValue())
      return "In Progress";
    else if (status == DiagnosticConstants.StatusEnum.Completed.getValue() || status == DiagnosticConstants.StatusEnum.ErrorAgentDelete.getValue())
      return StatusEnum.Completed.toString();
    else if (status == DiagnosticConstants.StatusEnum.Stopped.getValue())
      return "Stopping";
    else if (status == DiagnosticConstants.StatusEnum.Copying.getValue())
      return "In Progress";
    else
      return StatusEnum.Error.toString();
  }

  /**
   * Returns the whole file with each line ending in "\n". On a path outside the work directory or
   * a read failure, it returns "Error in reading thread dump file" instead of throwing.
   */
  public String readThreadDumpFile(String dumpFilePath) {
    String path=dumpFilePath;
    // For a ".gz" path, the uncompressed file beside it (the same path without ".gz") is read
    // instead, and is created by decompressGzFile first if it does not exist yet.
    if(dumpFilePath.lastIndexOf(".gz") != -1)
    {
      String tempPath = dumpFilePath.substring(0,path.lastIndexOf(".gz"));
      // A path starting with "/webapps" is taken as relative to the work path when deciding where
      // the uncompressed copy lives.
      if(dumpFilePath.startsWith("/webapps"))
        tempPath = Config.getWorkPath()+"/"+tempPath;
      File filePath = new File(tempPath);
      if(filePath.exists())
      {
        path=tempPath;
      }
      else
      {
        // Decompression failures are only logged, so the read below then fails and the error
        // string is returned.
        decompressGzFile(dumpFilePath);
        path=tempPath;
      }
    }
    StringBuffer fileData = new StringBuffer();
    // The work-directory check runs on the final path, after the ".gz" swap.
    if (!isUnderWorkPath(path)) {
      logger.error("Thread dump file {} is outside the work directory", path);
      return "Error in reading thread dump file";
    }
    try (BufferedReader br = new BufferedReader(new FileReader(path))) {
      String str = null;
      while ((str = br.readLine()) != null) {
        fileData.append(str +"\n");
      }
      return fileData.toString();
    } catch (Exception e) {
      logger.error("Exception in reading thread dump file : {} ", e);
    }
    return "Error in reading thread dump file";
  }
  /**
   * Writes the uncompressed content next to the source, at the same path without ".gz", replacing
   * any file already there. Paths outside the work directory are refused.
   */
  private void decompressGzFile(String pathForFile)
  {
    String path=pathForFile;
    try{
      if(pathForFile.startsWith("/webapps"))
        path = Config.getWorkPath()+"/"+pathForFile;

      if (!isUnderWorkPath(path)) {
        logger.error("Thread dump file {} is outside the work directory", path);
        return;
      }
       
      String tempFile = path.substring(0,path.lastIndexOf(".gz"));
      try (FileInputStream fis = new FileInputStream(path);
      GZIPInputStream gis = new GZIPInputStream(fis);
      FileOutputStream fos = new FileOutputStream(tempFile)) {
      // Copies through a 1024-byte buffer until the gzip stream reports -1. The try-with-resources
      // block closes all three streams.
      byte[] buffer = new byte[1024];
      int len;
      while ((len = gis.read(buffer)) != -1) {
          fos.write(buffer, 0, len);
      }
      }
  }catch(IOException e){
      logger.error("Exception in reading file {} "+pathForFile,e);
      }
  }

  /**
   * Canonical paths resolve ".." and symbolic links before the compare. Adding the separator keeps
   * a base of /work from matching /work2/x, while /work/x and /work itself pass. Any IOException
   * counts as outside.
   */
  private static boolean isUnderWorkPath(String path) {
    try {
      String base = new File(Config.getWorkPath()).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.equals(base) || target.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }
  /**
   * Turns dump text into JSON with per-thread entries, state totals, the daemon, non-daemon and
   * ParallelGC counts, thread-name groups, and the deadlocked names and last line. It returns null
   * for null input and "" on any exception.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public String parsedThreadDump(String threadDumpData) {
 if(null == threadDumpData){
   return null;
   }
    try {
      ThreadDumpParserDTO info = null;
      StringBuffer msgBuff = null;

      ArrayList list = new ArrayList<>();
      HashMap<String, Integer> threadGroupMap = new HashMap<>();
      HashMap<String, Integer> aggregateThreadState = new HashMap<>();
      String deadlockTHname = "";
      boolean deadlockCase = false;
      String deadlockMsg = "";
      // Each line is handled once, in order. A "tid=" line starts a new thread and every following
      // line is added to that thread's text.
      String[] data = threadDumpData.split("\n");


      // A header containing "daemon" counts as daemon even if it also contains "ParallelGC",
      // because that test comes first.
      int[] daemonOrNonDaemonCountArr = new int[3]; // 0-->Daemon, 1-->Non Daemon, 2-->ParallelGC

      boolean tInfoStart = false;
      boolean stackTraceFound = false;
      for (int i = 0; i < data.length; i++) {
        String line = data[i];
        String stateStr = "";

        if (line.contains("tid=")) {
          // Adds the thread that was in progress to the list before starting a new one.
          handleSettingOfPreviousObject(list, tInfoStart, stackTraceFound, info, msgBuff);
          tInfoStart = true;
          stackTraceFound = false;
          // For a header such as "main" #1 prio=5 tid=0x7f nid=0x1a runnable, the tokens are:
          // main, #1, prio=5, tid=0x7f, nid=0x1a, runnable. The first token is always taken as the
          // thread name.
          ArrayList lineInfo = getCommandTokensList(line);
          info = new ThreadDumpParserDTO();

          msgBuff = new StringBuffer();
          if (line.indexOf("daemon") != -1) {
            int count = daemonOrNonDaemonCountArr[0];
            count++;
            daemonOrNonDaemonCountArr[0] = count;
          }
          else if (line.indexOf("ParallelGC") != -1) {
            int count = daemonOrNonDaemonCountArr[2];
            count++;
            daemonOrNonDaemonCountArr[2] = count;
          } 
           else {
            int count = daemonOrNonDaemonCountArr[1];
            count++;
            daemonOrNonDaemonCountArr[1] = count;
          }
          info.setThreadName((String) lineInfo.get(0));
          createThreadGroup((String) lineInfo.get(0), threadGroupMap);
          for (int j = 1; j < lineInfo.size(); j++) {
            String tempData = (String) lineInfo.get(j);
            // Only prio=, tid=, nid= and id= tokens are read, each split at '=', so "nid=0x1a"
            // gives the native ID "0x1a".
            if (tempData.contains("=")) {
              if (tempData.startsWith("prio=")) {
                String[] tmpData = tempData.split("=");
                info.setPriority(tmpData[1]);
              }else if (tempData.startsWith("tid=")) {
                String[] tmpData = tempData.split("=");
                info.setThreadId(tmpData[1]);
              }
              else if (tempData.startsWith("nid=") || tempData.startsWith("id=")) {
                String[] tmpData = tempData.split("=");
                info.setNativeId(tmpData[1]);
              }
            }
            else if (isJRocket) {
              stateStr += tempData;
            		  if (j == lineInfo.size() - 1) {
                          if (tempData.indexOf(":") > -1)
                            info.setThreadState(null);
                          else
                            info.setThreadState(stateStr);
                          stateStr = "";
                        }
              }
            }
        }
        else if(line.contains("java.lang.Thread.State:") || line.startsWith("State:")){
          // For the trimmed line "java.lang.Thread.State: TIMED_WAITING (sleeping)", split on
          // spaces, index 1 is "TIMED_WAITING". That value is both counted in aggregateState and
          // stored on the current thread.
          String[] tmpArr = line.trim().split(" ");
          String state = tmpArr[1];
          Integer count = aggregateThreadState.get(state);
          if (count == null) {
            aggregateThreadState.put(state, 1);
          } else {
            aggregateThreadState.put(state, ++count);
          }
          info.setThreadState(state);
        }
        else if(line.equals("Java stack information for the threads listed above:")){ 
          deadlockCase= true;
        }

        // Lines before the first header belong to no thread and are dropped.
        if (tInfoStart) {
          if(line.trim().startsWith("at")){
            stackTraceFound = true;
          }
          msgBuff.append(line + "\n");
          info.setMsgBuff(msgBuff);
        }
        // The text before the first ':' is added with its quotes and no separator. So "Thread-1":
        // and "Thread-2": give "Thread-1""Thread-2".
        if(deadlockCase && line.startsWith("\"")){
          String[] splittedDeadLockThName = line.split(":");
          deadlockTHname += splittedDeadLockThName[0];

        }
        // When a deadlock was seen, the dump's final line is reported as the deadlock message.
        if(deadlockCase && i == data.length-1){
          deadlockMsg = line;
        }

        // The last thread has no following header to flush it, so it is added when the final line
        // is reached.
        if (i == data.length - 1 && info != null) // handling for last thread information
        {
          list.add(info);
        }
      }
      HashMap map = new HashMap<>();
      map.put("data", list);
      map.put("aggregateState", aggregateThreadState);
      map.put("daemonOrNonDaemonCount", daemonOrNonDaemonCountArr);
      map.put("threadGroup", threadGroupMap);
      map.put("deadloackThreadList",deadlockTHname);
      map.put("adlockMessage", deadlockMsg);
      Gson gson = new Gson();
      String jsonData = gson.toJson(map);
      return jsonData;
    } catch (Exception e) {
      logger.error("Exception : {} ", e);
    }
    return "";
  }

  /**
   * Adds info to list only when a thread was in progress, which skips the first header. The
   * boolean parameters are copies, so the caller resets its own flags.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private ArrayList handleSettingOfPreviousObject(ArrayList list, boolean tInfoStart, boolean stackTraceFound, ThreadDumpParserDTO info,
      StringBuffer msgBuff) {
    if (tInfoStart) {
      info.setMsgBuff(msgBuff);
      list.add(info);
    }
    stackTraceFound = false;
    tInfoStart = false;
    return list;
  }
  /**
   * Splits a line on spaces but keeps a quoted name as one token without its quotes. For
   * "Reference Handler" daemon, the token "Reference opens a quote and is held back. Handler"
   * closes it, and "Reference Handler" is added, followed by daemon. Returns null on exception.
   */
  public static ArrayList getCommandTokensList(String cmdDataLine) {
    try {
      ArrayList arryListCmdTokenData = new ArrayList();
      String[] strData = strToArrayData(cmdDataLine, " ");
      int tokenCounter = 0;
      String strToken = "";
      for (int i = 0; i < strData.length; i++) {

        int index = strData[i].indexOf("\"");
        int endIndex;

        // A token that starts with a quote and has another quote after position 0 is a whole
        // one-word quoted name, such as "main", and is stripped of both quotes.
        if (strData[i].startsWith("\"") && (endIndex = strData[i].lastIndexOf("\"")) != -1 && (endIndex = strData[i].lastIndexOf("\"")) != 0) {
          if (tokenCounter == 0)
            strToken = strData[i].substring(index + 1, strData[i].length() - 1);
          else {
            // Inside an open quote, a token ending in two quotes closes the quote. Its text before
            // the first quote is appended.
            if ("\"\"".equals(strData[i].substring(strData[i].length() - 2))) {
              tokenCounter--;
              strToken += " " + strData[i].substring(0, index);
            } else {

              strToken += " " + strData[i].substring(0, index);
            }
          }
        } else if (index != -1) {
          // A single quote either opens a multi-word name, keeping the text after the quote, or
          // closes one, keeping the text before it and returning the counter to zero.
          if (tokenCounter == 0) {
            tokenCounter++;
            strToken = strData[i].substring((index + 1), strData[i].length());
          } else {
            tokenCounter--;
            strToken += " " + strData[i].substring(0, index);
          }
        } else {

          if (tokenCounter == 0)
            strToken = strData[i];
          else
            strToken += " " + strData[i];
        }

        // While a quote is open, the counter is nonzero and partial text builds up without being
        // added to the list.
        if (tokenCounter == 0) /* Add only when the quoted token ends */
        {
          arryListCmdTokenData.add(strToken);
        }

      }

      return arryListCmdTokenData;
    } catch (Exception e) {
      logger.error("Exception : {} ", e);
      return null;
    }
  }

  /**
   * Counts threads by name with the trailing number removed. The name is cut at the last '-' only
   * when a digit follows it. "http-nio-8080-exec-12" groups as "http-nio-8080-exec", while "main"
   * and "Signal Dispatcher" stay whole.
   */
  private static void createThreadGroup(String threadName, HashMap<String, Integer> threadGroupMap) {
    try {
      String thNameNonNumber = "";
      int index = threadName.lastIndexOf("-");
      try{
          // The digit test looks at the one character after the last '-' in the name with spaces
          // removed. If there is no '-', it tests the first character, which fails for names that
          // start with a letter.
          int lastIndex = threadName.replaceAll(" ","").lastIndexOf("-");
          Integer.parseInt(threadName.replaceAll(" ","").substring(lastIndex + 1,lastIndex + 2));  
             }
      catch(Exception e)
      {
        index = -1;
        thNameNonNumber = threadName;
      }
      
        // For names containing "(ParallelGC)", the cut point is the first '#', so "GC task
        // thread#3 (ParallelGC)" groups as "GC task thread". Without a '#', the whole name is
        // kept.
        if(threadName.indexOf("(ParallelGC)")!=-1) //JVM threads have the name like (ParallelGC#12) and (ParallelGC) in the end so hardcoding this condition to group them together
      {
        index = threadName.indexOf("#");
      }

      if (index != -1) {
        thNameNonNumber = threadName.substring(0, index);
      }
      else
        thNameNonNumber = threadName;

      Integer thGroupCount = threadGroupMap.get(thNameNonNumber);
      if (thGroupCount == null) 
        threadGroupMap.put(thNameNonNumber, 1);
      else 
        threadGroupMap.put(thNameNonNumber, ++thGroupCount);
    } catch (Exception e) {
      logger.error("Exception : {} ", e);
    }
  }

  /**
   * Splits on any of the separator characters, drops empty tokens and trims each one. It returns
   * null on exception.
   */
  public static String[] strToArrayData(String tempRecord, String separator) {
    String[] tempArr = null;
    try 
    {
      StringTokenizer stTemp = new StringTokenizer(tempRecord, separator);
      tempArr = new String[stTemp.countTokens()];
      int i = 0;
      while (stTemp.hasMoreTokens()) 
      {
        tempArr[i++] = stTemp.nextToken().trim();
      }
      return tempArr;
    }
    catch (Exception e) {
      logger.error("Exception : {} ", e);
    }
    return null;
  }

  /**
   * Filled by getHotStackCount. Each key is the shared top lines of a group of stacks, and each
   * value is how many stacks share them.
   */
  HashMap<String, Integer> hotStackMap =null;

  public HashMap<String, Integer> getHotStackMap() {
    return hotStackMap;
  }

  public void setHotStackMap(HashMap<String, Integer> hotStackMap) {
    this.hotStackMap = hotStackMap;
  }

  /**
   * Splits the dump into stack blocks, then compares each block with every later block that is not
   * yet grouped. countHotStack records any pair sharing at least hotstackMatchedCount leading
   * lines. The map and commonIndex are reset on each call.
   */
  public void getHotStackCount(String threadDump, String agentType){

    if(null == hotStackMap){
      hotStackMap = new HashMap<>();
    }
    else {
      hotStackMap.clear();
    }
    commonIndex ="";
    String tDStr = getArrayFromTD(threadDump, agentType);
    // getArrayFromTD separates blocks with blank lines, so each element here is one thread's
    // frames, one per line.
    String[] tDArr = tDStr.split("\n\n");
   
    try{
      for (int i = 0; i < tDArr.length; i++) 
      {
        String currStr = tDArr[i];
        String[] currentStackTrace = currStr.split("\n");
        for (int j = i+1; j < tDArr.length; j++) 
        {
          if(commonIndex.indexOf(","+j+",")==-1){
            String previousStr = tDArr[j];
            String[] previousStackTrace = previousStr.split("\n");
            countHotStack(currentStackTrace,previousStackTrace,j,i);
          }
        }
      }
    }
    catch(Exception e)
    {
      logger.error("Exception : {} ",e);
    }
  }

  /**
   * The number of equal leading lines two stacks need before countHotStack groups them. It
   * defaults to 3.
   */
  private int hotstackMatchedCount = 3; 
  public int getHotstackMatchedCount() {
    return hotstackMatchedCount;
  }

  public void setHotstackMatchedCount(int hotstackMatchCount) {
    this.hotstackMatchedCount = hotstackMatchCount;
  }

  /**
   * Compares two stacks line by line from the top and stops at the first difference. Always
   * returns false, so callers go by the map alone.
   */
  private boolean countHotStack(String[] currentStackTrace, String[] previousStackTrace, int j, int i){

    try {
      int matchCount = 0;
      String key = "";
      for (int l = 0; l< currentStackTrace.length && previousStackTrace.length > l;l++){
        if(currentStackTrace[l].equals(previousStackTrace[l])){
          key += currentStackTrace[l]+"\n";
          matchCount++;
        }
        else 
          break;
      }
      // A new key starts at 2 because both stacks of the first matching pair belong to it. Each
      // later match adds one. Block i is not marked in commonIndex, only block j.
      if(matchCount>=hotstackMatchedCount){
        Integer count = hotStackMap.get(key);
        if(count == null){
          hotStackMap.put(key, 2);
        }
        else {
          hotStackMap.put(key, ++count);
        }
        // Marking j stops later outer passes from comparing this stack again, so each stack counts
        // toward at most one group.
        commonIndex += ","+j+",";
      }
    } catch (Exception e) {
      logger.error("Exception : {} ",e);
    }
    return false;
  }



  /**
   * Keeps only the stack-frame lines of a dump and closes each run of frames with a blank line.
   * The trailing "\n\n" is removed, and "" is returned on exception.
   */
  private String getArrayFromTD(String tDstr, String agentType) {

    try {
      String[] tDstrArr = tDstr.split("\n");

      StringBuilder forGetCommMethod = new StringBuilder("");
      StringBuilder stackTrace = new StringBuilder("");

      for(int i=0;i < tDstrArr.length; i++){
        String currData = tDstrArr[i];
        if("go".equalsIgnoreCase(agentType)) {
          // For Go, any line that is not blank and does not start with "Full" or "State" and does
          // not contain "goroutine" counts as a frame. Lines starting with '/' are skipped without
          // closing the block.
          if ((!currData.trim().startsWith("Full") && !currData.trim().equals("") && !currData.trim().contains("goroutine") && !currData.trim().startsWith("State"))){
            if (!currData.trim().startsWith("/"))
              stackTrace = stackTrace.append(currData.trim()).append("\n");
          }
          else if(i==0 || stackTrace.toString().trim().equals(""))
            continue;
          else 
          {
            forGetCommMethod = forGetCommMethod.append(stackTrace.substring(0, stackTrace.lastIndexOf("\n"))).append("\n\n");
            stackTrace = new StringBuilder("");
            continue;
          }
        }
        else if("python".equalsIgnoreCase(agentType)) {
          // For Python, the line after each "File:" line is kept as the frame. Any other line
          // closes the current block.
          if (currData.trim().startsWith("File:") && !currData.trim().equals("")) {
            currData = tDstrArr[++i];
            stackTrace = stackTrace.append(currData.trim()).append("\n");
          } else if (i == 0 || stackTrace.toString().trim().equals(""))
            continue;
          else {
            forGetCommMethod = forGetCommMethod.append(stackTrace.substring(0, stackTrace.lastIndexOf("\n"))).append("\n\n");
            stackTrace = new StringBuilder("");
            continue;
          }
        }
        else {
          // For other agents, lines starting with "at" or "-" are kept, covering Java frames and
          // lock lines such as "- locked".
          if (currData.trim().startsWith("at") && !currData.trim().equals("")) {
            stackTrace = stackTrace.append(currData.trim()).append("\n");
          }
          else if(currData.trim().startsWith("-")){
            stackTrace = stackTrace.append(currData.trim()).append("\n");
          }
          else if(i==0 || stackTrace.toString().trim().equals(""))
            continue;
          else {
            // A non-frame line closes the current block only when it has content, so several
            // header lines in a row create no empty blocks.
            forGetCommMethod = forGetCommMethod.append(stackTrace.substring(0, stackTrace.lastIndexOf("\n"))).append("\n\n");
            stackTrace = new StringBuilder("");
            continue;
          }
        }
      }
      int index = forGetCommMethod.lastIndexOf("\n\n");
      if(index!= -1)
        forGetCommMethod.setLength(index);
      return forGetCommMethod.toString();     
    } catch (Exception e) {
      logger.error("Exception : {} ",e);
    }
    return "";
  }


  /**
   * getFilePath() holds comma-separated "id:path" pairs, such as "a1:/w/x_td.txt,b2". For each
   * pair, the file is deleted when a path is given, and then the record with that ID is deleted.
   * Any failure gives FAIL with the collected messages.
   */
  @SuppressWarnings("unchecked")
  public JSONObject removeThreadDumpFileMultiple(ThreadDumpDTO tdInfoDto){
    JSONObject jsonObject = new JSONObject();
    String[] idFilePathArr = tdInfoDto.getFilePath().split(",");
    String objectID = "";
    String filePath = "";
    StringBuffer outMsg = new StringBuffer();
    StringBuilder message = new StringBuilder();

    try {
      int count = 0;
      for (int i = 0; i < idFilePathArr.length; i++)
      {
        // Only the text between the first and second ':' is used as the path. A pair with no ':'
        // deletes only the record.
        String[] idFilePathName = idFilePathArr[i].split(":");
        objectID = idFilePathName[0];
        if(idFilePathName.length > 1){
          filePath = idFilePathName[1];
        }
        else {
          filePath = "";
        }

        if(!filePath.equals(""))
        {
          File dumpFile = new File(filePath);
          // Paths outside the work directory are refused with the same message as a failed delete.
          // The record delete below still runs.
          if (!isUnderWorkPath(filePath)) {
            count++;
            message.append("Error in deleting file '"+filePath+"'");
            jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
            jsonObject.put(ResultJsonKeys.msg.getValue(), message.toString());
          }
          else if(!dumpFile.exists())
          {
            count++;

            message.append("File '"+filePath+"' does not exist");
            jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
            jsonObject.put(ResultJsonKeys.msg.getValue(), message.toString());
          }
          else if (!dumpFile.delete()) {
            count++;
            message.append("Error in deleting file '"+filePath+"'");
            jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
            jsonObject.put(ResultJsonKeys.msg.getValue(), message.toString());
          }
        }

        // The record is deleted even when its file could not be removed.
        if (!delete(objectID, outMsg)) {
          count++;
          message.append(outMsg.toString());
          jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
          jsonObject.put(ResultJsonKeys.msg.getValue(), message.toString());
        }
      }

      // Any error is counted, so SUCCESS replaces the collected messages only when every file and
      // record was removed.
      if (count == 0) {
        jsonObject.clear();
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
        jsonObject.put(ResultJsonKeys.msg.getValue(), "File deleted successfully.'");
      }
    }
    catch (Exception e) {
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
      jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in deleting file '" + e.getMessage());

      logger.trace(jsonObject.get("msg"), e);
    }
    return jsonObject;
  }

  /**
   * Deletes one dump file, when a path is set and it lies inside the work directory, and then
   * deletes the record with getID(). The record delete runs even if the file step fails.
   */
  @SuppressWarnings("unchecked")
  public JSONObject removeThreadDumpFile(ThreadDumpDTO tdInfoDto){
    JSONObject jsonObject = new JSONObject();
    StringBuffer outMsg = new StringBuffer();
    StringBuilder message = new StringBuilder();

    try {
      int count = 0;

      if(tdInfoDto.getFilePath() != null && !tdInfoDto.getFilePath().equals(""))
      {
        File dumpFile = new File(tdInfoDto.getFilePath());

        if (!isUnderWorkPath(tdInfoDto.getFilePath())) {
          count++;
          message.append("Error in deleting file '"+tdInfoDto.getFilePath()+"'");
          jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
          jsonObject.put(ResultJsonKeys.msg.getValue(), message.toString());
        }
        else if(!dumpFile.exists())
        {
          count++;
          message.append("File '"+tdInfoDto.getFilePath()+"' does not exist");
          jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
          jsonObject.put(ResultJsonKeys.msg.getValue(), message.toString());
        }
        else if (!dumpFile.delete()) {
          count++;
          message.append("Error in deleting file '"+tdInfoDto.getFilePath()+"'");
          jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
          jsonObject.put(ResultJsonKeys.msg.getValue(), message.toString());
        }
      }
      
      // A failed record delete adds outMsg after any file message, so both failures appear in one
      // msg.
      if (!delete(tdInfoDto.getID(), outMsg)) {
        count++;
        message.append(outMsg.toString());
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
        jsonObject.put(ResultJsonKeys.msg.getValue(), message.toString());
      }
      if (count == 0) {
        jsonObject.clear();
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
        jsonObject.put(ResultJsonKeys.msg.getValue(), "Deleted successfully.");
      }
    }
    catch (Exception e) {
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
      jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in deleting file '" + e.getMessage());

      logger.trace(jsonObject.get("msg"), e);
    }
    return jsonObject;
  }

  /**
   * Splits the dump into ThreadDumpParserDTO entries with name, priority, IDs, state and raw text,
   * without the counts that parsedThreadDump builds. It returns null for null input or on
   * exception.
   */
  public ArrayList<ThreadDumpParserDTO>   parsedThreadDumpForSummary(String threadDumpContent) {
 if(null == threadDumpContent){
   return null;
   }
    try{
      StringBuffer msgBuff = null;
      String[] splittedTDParser = threadDumpContent.split("\n");
      boolean tInfoStart = false;
      boolean stackTraceFound = false;

      String stateStr = "";
      ThreadDumpParserDTO info = null;
      ArrayList<ThreadDumpParserDTO> list = new ArrayList<ThreadDumpParserDTO>();
      for (int i = 0; i < splittedTDParser.length; i++) 
      {
        String line = splittedTDParser[i];
        if (line.contains("tid=")) {
          handleSettingOfPreviousObject(list, tInfoStart, stackTraceFound, info, msgBuff);
          tInfoStart = true;
          stackTraceFound = false;
          ArrayList lineInfo = getCommandTokensList(line);
          info = new ThreadDumpParserDTO();
          msgBuff = new StringBuffer();
          info.setThreadName((String) lineInfo.get(0));
          for (int j = 1; j < lineInfo.size(); j++) {
            String tempData = (String) lineInfo.get(j);
            if (tempData.contains("=")) {
              if (tempData.startsWith("prio=")) {
                String[] tmpData = tempData.split("=");
                info.setPriority(tmpData[1]);
              }
              else if (tempData.startsWith("tid=")) {
                String[] tmpData = tempData.split("=");
                info.setThreadId(tmpData[1]);
              }
              else if (tempData.startsWith("nid=") || tempData.startsWith("id=")) {
                String[] tmpData = tempData.split("=");
                info.setNativeId(tmpData[1]);
              }
            }
          }
        }
        else if(line.contains("java.lang.Thread.State:") || line.startsWith("State:")){
          // As in parsedThreadDump, the word after the state label becomes the state. A state line
          // before any header throws, and the method returns null.
          String[] tmpArr = line.trim().split(" ");
          String state = tmpArr[1];
          info.setThreadState(state);
        }

        if (tInfoStart) {
          if(line.trim().startsWith("at")){
            stackTraceFound = true;
          }
          msgBuff.append(line + "\n");
          info.setMsgBuff(msgBuff);
        }

        // The last thread is added when the final line is reached because no following header
        // flushes it.
        if (i == splittedTDParser.length - 1 && info != null) // handling for last thread information
        {
          list.add(info);
        }
      }
      return list;    
    }  catch(Exception e){
      logger.error("Exception : {} ",e);
    }
    return null;
  }

  /**
   * Walks each "Found one Java-level deadlock:" block in two phases. The first records each
   * thread's name and holder. The second, after "Java stack information for the threads listed
   * above:", adds waiting and locked objects to the same DTOs. Results go into
   * summarizedDeadlockMap.
   */
  public void    parsedDeadlockForSummary(String threadDumpContent) {

    try {
      String[] splittedTDParser = threadDumpContent.split("\n");

      boolean deadlockFound = false;
      boolean heldCase = false;

      DeadlockInfoDTO deadlockInfodto = null;
      ArrayList<DeadlockInfoDTO> deadlockList =null;
      String key = "";
      int index = 0;
      for (int i = 0; i < splittedTDParser.length; i++) {

        String line = splittedTDParser[i];

        if(line.equals("Java stack information for the threads listed above:")){ 
          deadlockFound= true;
          heldCase = false;
        }

        // Each deadlock report starts a fresh list, key and index, so several deadlocks in one
        // dump give separate map entries.
        if(line.equals("Found one Java-level deadlock:")){
          deadlockList = new ArrayList<DeadlockInfoDTO>();
          deadlockFound = false;
          heldCase = true;
          key="";
          index = 0;
        }

        if(heldCase){
          if(line.trim().indexOf("\":")!=-1){ // quoted thread name line, e.g. "Thread-1":

            deadlockInfodto=  new DeadlockInfoDTO(); 
            // For the line "Thread-1": the name is taken between the first character and the last
            // two, giving Thread-1.
            String threadName =  line.substring(1,line.length() - 2);
            deadlockInfodto.setThreadName(threadName);
            key+=threadName+"_";
          }
          else if(line.trim().indexOf("which is held by")!=-1){
            // The text after "which is held by" becomes the holder, and the DTO joins the list
            // only here. A name line with no holder line is never added.
            String[] splittedHeldBy =  line.trim().split("which is held by");
            if(splittedHeldBy.length>1)
              deadlockInfodto.setLockedheldBy(splittedHeldBy[1]);
            deadlockList.add(deadlockInfodto);
          }
        }
        if(deadlockFound){
          if(line.trim().indexOf("\":")!=-1){ // each thread's stack follows its quoted name, in the order listed above
            // Stack sections come in the same order as the name lines above, so the index picks
            // the matching DTO. A stack for a thread that was never added throws, and the rest of
            // the parse stops.
            deadlockInfodto = deadlockList.get(index);
            index++;
          }
          else if(line.trim().startsWith("- waiting to lock")){
            // "- waiting to lock <0xa1> (a java.lang.Object)" splits into seven words, and index 4
            // is "<0xa1>".
            String[] waitLockObject =  line.trim().split(" ");
            if(waitLockObject.length>4)
              deadlockInfodto.setWaitingObject(waitLockObject[4]);
          }
          else if(line.trim().startsWith("- locked")){ //- locked <0xa27715d8> (a java.lang.Object)
            String[] lockedObject = line.trim().split(" ");
            if(lockedObject.length>3)
              deadlockInfodto.setLockedObject(lockedObject[2]);
          }else if(line.trim().equals("")){ // the blank line ends the deadlock's stack section
            // The list is stored under the key of joined names. A later deadlock with the same
            // names replaces it.
            summarizedDeadlockMap.put(key, deadlockList);
            deadlockList = null;
            deadlockFound = false;
          }

        }

      }
    } catch (Exception e) {
      logger.error("Exception in parsing deadlock for summary : {} ", e);
    }
  }

  /**
   * Filled by getHotStackCountForSummary. Each key is the shared stack lines, and each value holds
   * the group size and the distinct threads in the group.
   */
  HashMap<String, SummaryHotStackDTO> summaryHotStackMap =null;
  public HashMap<String, SummaryHotStackDTO> getSummaryHotStackMap() {
    return summaryHotStackMap;
  }

  public void setSummaryHotStackMap(HashMap<String, SummaryHotStackDTO> summaryHotStackMap) {
    this.summaryHotStackMap = summaryHotStackMap;
  }

  /**
   * Like getHotStackCount, but it runs on parsed thread entries and keeps the threads behind each
   * group. It shares commonIndex with that scan and resets it here.
   */
  public void getHotStackCountForSummary(ArrayList<ThreadDumpParserDTO> threadDumpInfo){

    if(summaryHotStackMap == null){
      summaryHotStackMap = new HashMap<String, SummaryHotStackDTO>();
    }
    else {
      summaryHotStackMap.clear();
    }

    commonIndex ="";

    try{
      for (int i = 0; i < threadDumpInfo.size(); i++) 
      {
        ThreadDumpParserDTO currentDTO = threadDumpInfo.get(i);
        // Each entry's stack text is split into lines, and countHotStackForSummary skips the first
        // two lines of each before comparing.
        String[] currentStackTrace = currentDTO.getStackTrace().toString().split("\n");
        for (int j = i+1; j < threadDumpInfo.size(); j++) 
        {
          // Entries already grouped are skipped as partners, but they can still act as the outer
          // stack.
          if(commonIndex.indexOf(","+j+",")==-1){
            ThreadDumpParserDTO previousDTO = threadDumpInfo.get(j);
            String[] previousStackTrace = previousDTO.getStackTrace().toString().split("\n");
            countHotStackForSummary(currentStackTrace,previousStackTrace,j,currentDTO,previousDTO);
          }
        }
      }
    }
    catch(Exception e)
    {
      logger.error("Exception : {} ",e);
    }
  }

  /**
   * Same matching rule as countHotStack, starting at the third line. Blank lines stop the match,
   * so a stack that ends early cannot match on empty lines.
   */
  private boolean countHotStackForSummary(String[] currentStackTrace,String[] previousStackTrace, int j,ThreadDumpParserDTO currentDTO,ThreadDumpParserDTO previousDTO){

    try {
      int matchCount = 0;
      String key = "";
      for (int l = 2; l < currentStackTrace.length && previousStackTrace.length > l;l++){
        if(currentStackTrace[l].equals(previousStackTrace[l]) && !currentStackTrace[l].trim().equals("")){
          key += currentStackTrace[l]+"\n";
          matchCount++;
        }
        else 
          break;
      }
      if(matchCount>=hotstackMatchedCount){
        SummaryHotStackDTO hotStackvalue = summaryHotStackMap.get(key);
        if(hotStackvalue == null){
          hotStackvalue = new SummaryHotStackDTO();
          // A new group starts at 2 with both threads. A later match adds one to the count and
          // adds only the partner, because the outer thread is already listed.
          hotStackvalue.setAggregateCount(2);
          ArrayList<ThreadDumpParserDTO> tdParserList = hotStackvalue.getSummarizedTD();
          tdParserList = getSummarizedArrayList( tdParserList , currentDTO );
          tdParserList = getSummarizedArrayList(tdParserList,previousDTO);
          hotStackvalue.setSummarizedTD(tdParserList);
        }
        else {
          int count = hotStackvalue.getAggregateCount();
          count++;
          hotStackvalue.setAggregateCount(count);
          ArrayList<ThreadDumpParserDTO> tdParserList = hotStackvalue.getSummarizedTD();
          tdParserList = getSummarizedArrayList(tdParserList,previousDTO);
          hotStackvalue.setSummarizedTD(tdParserList);
        }
        summaryHotStackMap.put(key, hotStackvalue);
        // Marks only the partner j as grouped, as in countHotStack.
        commonIndex += ","+j+",";
      }
    } catch (Exception e) {
      logger.error("Exception : {} ",e);
    }
    return false;
  }

  /**
   * Appends parseDTO unless an equal entry is already there, creating the list when null. The
   * match uses ThreadDumpParserDTO.equals.
   */
  private ArrayList<ThreadDumpParserDTO> getSummarizedArrayList(
      ArrayList<ThreadDumpParserDTO> tdParserList,ThreadDumpParserDTO parseDTO) {
 try{
    if(tdParserList == null){
      tdParserList = new ArrayList<ThreadDumpParserDTO>();
      tdParserList.add(parseDTO);
    }
    else{
      boolean threadIdFound = false;
      for(int m = 0;m<tdParserList.size();m++){
        ThreadDumpParserDTO dto = tdParserList.get(m);
        if(dto.equals(parseDTO)){
          threadIdFound = true;
        }
      }
      if(!threadIdFound){
        tdParserList.add(parseDTO);
      } 
    }
    }
    catch(Exception e) {
      logger.error("Exception : {} ",e);
    }
  return tdParserList;
  
  }

  /**
   * Follows each thread across several dump files. Files are read and parsed in order, and entries
   * are grouped by thread ID into lists of states and stack texts. The result is the JSON of that
   * map, null for a null array, or "" on exception.
   */
  @SuppressWarnings("rawtypes")
  public String  statisticsThreadDump(String[] threadDumpFiles,ThreadDumpDTO tdInfoDto) {
 if(null == threadDumpFiles){
   return null;
   }

    try {


      HashMap<String,ThreadDumpStatisticsOBJ>  statisticsTDData = new HashMap<String, ThreadDumpStatisticsOBJ>();
      ArrayList list = new ArrayList<>();
      // A separate instance does the reading and parsing, so this one's fields are not used.
      ThreadDumpDiagnosticActions tdDiagnosticActions = new ThreadDumpDiagnosticActions(tdInfoDto.getTr() , DiagnosticToolEnum.ThreadDump);
      for(int k=0;k< threadDumpFiles.length;k++){

        // A file that cannot be read gives the error string. That text has no "tid=" lines, so it
        // adds no entries.
        String threadDumpString = tdDiagnosticActions.readThreadDumpFile(threadDumpFiles[k]);
        ArrayList<ThreadDumpParserDTO> threadDumpInfoList = tdDiagnosticActions.parsedThreadDumpForSummary(threadDumpString);
        if(null != threadDumpInfoList){
          list.addAll(threadDumpInfoList);
        }

      }

      for (int j = 0; j <  list.size(); j++) 
      {
        ThreadDumpParserDTO tDPDTO = (ThreadDumpParserDTO) list.get(j);
        // Entries are grouped by thread ID only. The name and native ID come from the first file
        // that contains the thread. The lists grow in file order, so the nth state and nth stack
        // come from the same dump.
        ThreadDumpStatisticsOBJ tdso =  statisticsTDData.get(tDPDTO.getThreadId());

        if(tdso == null){
          tdso = new ThreadDumpStatisticsOBJ();
          tdso.setThreadId(tDPDTO.getThreadId());
          tdso.setThreadName(tDPDTO.getThreadName());
          tdso.setNativeId(tDPDTO.getNativeId());
          ArrayList<String> threadStateList = tdso.getThreadStateList();
          threadStateList.add(tDPDTO.getThreadState());
          tdso.setThreadStateList(threadStateList);

          ArrayList<StringBuffer> stackTraceList = tdso.getstackTraceList();
          stackTraceList.add(tDPDTO.getStackTrace());
          tdso.setStackTraceList(stackTraceList);
          statisticsTDData.put(tDPDTO.getThreadId(), tdso);

        }
        else{
          ArrayList<String> threadStateList = tdso.getThreadStateList();
          threadStateList.add(tDPDTO.getThreadState());
          tdso.setThreadStateList(threadStateList);

          ArrayList<StringBuffer> stackTraceList = tdso.getstackTraceList();
          stackTraceList.add(tDPDTO.getStackTrace());
          tdso.setStackTraceList(stackTraceList);


          statisticsTDData.put(tDPDTO.getThreadId() , tdso);
        }

      }        


      Gson gson = new Gson();
      String jsonData = gson.toJson(statisticsTDData);
      return jsonData;

    } catch (Exception e) {
      logger.error("Exception : {} ",e);
    }
    return "";
  }

  /**
   * Returns JSON with the records, each tier's distinct servers, and each tier_server's distinct
   * instances, which a viewer can use to fill selection lists. An empty array returns a fixed
   * errorStatus message instead.
   */
  public String viewThreadDumpData(JSONArray data,ThreadDumpDTO tdInfoDto) {
    try {

      HashMap<String,ArrayList<String>> tierWithServerMap = new HashMap<String,ArrayList<String>>();
      HashMap<String,ArrayList<String>> serverWithAppMap = new HashMap<String,ArrayList<String>>();

      /*Getting Unique Tier, Instance and Server name*/
      for (int i= 0; i< data.size(); i++)
      {
        JSONObject jsonObj = (JSONObject)data.get(i);

        String tier = (String)jsonObj.get("tier");
        String server = (String)jsonObj.get("serverN");
        String app = (String)jsonObj.get("instance");

        ArrayList<String> serverList = tierWithServerMap.get(tier);
        // Instances are keyed by tier and server joined with '_', so one server name used in two
        // tiers keeps separate instance lists.
        ArrayList<String> appList = serverWithAppMap.get(tier+"_"+server);

        if(serverList == null)
        {
          serverList = new ArrayList<String>();
          serverList.add(server);
        }
        else if(!serverList.contains(server)) {
          serverList.add(server);
        }
        tierWithServerMap.put(tier, serverList);

        if(appList == null)
        {
          appList = new ArrayList<String>();
          appList.add(app);
        }
        else if(!appList.contains(app)) {
          appList.add(app);
        }
        serverWithAppMap.put(tier+"_"+server, appList);
      }

      if(data.size() == 0)
      {
        return "{\"errorStatus\":\"Thread Dump is not taken yet. Please Take Thread Dump.\"}";
      }

      HashMap map = new HashMap<>();
      map.put("viewThreadDump", data);
      map.put("tierWithServer", tierWithServerMap);
      map.put("serverWithApp", serverWithAppMap);
      Gson gson = new GsonBuilder().create();
      String jsonData = gson.toJson(map);
      return jsonData;
    } catch (Exception e){
      logger.error("Exception : {} ",e);
    }
    return null;
  }
  /**
   * Sends a get_thread_dump request for the DTO's tier, server and instance and returns the reply
   * text, which executeCommand then checks for "Error".
   */
  public String getDataForAppAgentFromNDC(ThreadDumpDTO tdInfoDto) {

    HashMap<String, String> customHeaderList = new HashMap<String, String>();

    customHeaderList.put("Command", "get_thread_dump");
    customHeaderList.put("ExecuteForceFully", "0");
    customHeaderList.put("TestRun", Integer.toString(tdInfoDto.getTr()));
    // The DTO's partition must already be set, as threadDump does before running the command.
    customHeaderList.put("PartitionIdx", Long.toString(tdInfoDto.getPartition()));
    // CompressMode is always sent as "1" here, whatever getIsCompressed() holds.
    customHeaderList.put("CompressMode", "1");

    NDCMessageParameters ndcMsgParam = new NDCMessageParameters();
    ndcMsgParam.setTierName(tdInfoDto.getTier());
    ndcMsgParam.setServerName(tdInfoDto.getServerN());
    ndcMsgParam.setInstanceName(tdInfoDto.getInstance());
    ndcMsgParam.setVersion("2.0");
    ndcMsgParam.setConnection("new");
    ndcMsgParam.setNdMsgName("nd_meta_data_req");
    ndcMsgParam.setBodyContentType("json");
    ndcMsgParam.setTimeOut(10 * 60 * 1000L);
    ndcMsgParam.setCustomHeaderList(customHeaderList);

    NDCConnectionMessage ndcMsgConObj = new NDCConnectionMessage();
    return ndcMsgConObj.getDataFromNDC(ndcMsgParam, false);

  }

  /**
   * Adds a log entry to a record and writes the whole DTO back with update. When tdInfoDto is
   * null, the DTO is first loaded by ID, and it is returned without changes if the ID is not
   * found. Errors are only logged.
   */
  public ThreadDumpDTO addLogInMongo(int level, String user, String msg, String id, int statusEnum, ThreadDumpDTO tdInfoDto,
       StringBuffer errMsg){
    try {
      logger.info("Id {}, level {}, user {}, status {} and \n message {}", id, level, user, statusEnum, msg);
      if(tdInfoDto == null)
      {
        JSONObject jsonObject = getRecordById(id, errMsg);
        if (jsonObject == null)
        {
          return tdInfoDto;
        }
        logger.info("Get Object by Id {} and \n Object  {} and \n message {}", id, jsonObject, errMsg);
        // A loaded record's ID is set again after parsing from JSON, so the update below targets
        // the same record.
        tdInfoDto = gson.fromJson(jsonObject.toString(), ThreadDumpDTO.class);
        tdInfoDto.setID(id);
      }
      
      // A statusEnum of -1 adds the log entry without changing the status.
      if(statusEnum != -1)
        tdInfoDto.setStatus(statusEnum);

      tdInfoDto.addLogs(level, user, msg);

      // Because the full DTO is written each time, the state of the DTO passed in replaces the
      // stored record.
      if(!update(gson.toJson(tdInfoDto), tdInfoDto.getID() , errMsg)){
        logger.error("Error in adding log in mongo {}. Error message: {}", tdInfoDto, errMsg);
      }
    } catch (Exception e) {
      logger.trace("Error in adding log in mongo {}. Error message: {}", tdInfoDto, errMsg);
    }
    return tdInfoDto;
  }
}
