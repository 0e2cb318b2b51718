/*
 * Runs Java Flight Recorder actions on monitored servers and tracks each recording as a stored
 * record. Each action builds an argument string for DiagnosticConstants.FLIGHT_COMMAND and sends
 * it through executeCommand. That call goes through an AdminServer, or through
 * getDataForAppAgentFromNDC when the DTO is app-agent enabled. The changed JFRinfoDTO is then
 * written back with the inherited insert, update and delete calls, and a JSONObject carrying
 * status, msg and details is returned. Stop, remove and copy first take the live DTO from
 * JFRManager.jfrManagerMap and fall back to the stored record by ID. The record's life runs from
 * start (insert plus update thread) through stop (update thread ended), copy to the local work
 * path, and the two deletes; cancel chains stop, thread cancel and both deletes.
 */
package com.dorrerio.diagnosticTools.services.impl;

import com.dorrerio.cavmon.client.AdminServer;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.DiagnosticToolEnum;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.JFRJsonKeys;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.LevelEnum;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.ResultJsonKeys;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.ResultTypeEnum;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.StatusEnum;
import com.dorrerio.diagnosticTools.dto.DiagnosticsToolsDTO;
import com.dorrerio.diagnosticTools.dto.JFRinfoDTO;
import com.dorrerio.diagnosticTools.services.DiagnosticRecordsService;
import com.dorrerio.diagnosticTools.services.DiagnosticToolsUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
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

/**
 * Relies on inherited state set by the constructors (tr, the records name, ndcIP, ndcPort) and on
 * inherited debugLevel, gson and objectId. Every AdminServer built here is given ndcIP and
 * ndcPort.
 */
public class JFRDiagnosticActions extends DiagnosticRecordsService
{
  private static final Logger logger = LogManager.getLogger(JFRDiagnosticActions.class);

  /**
   * Stamp appended to each recording file name; the underscore pattern keeps spaces and colons out
   * of the name so it stays valid on any file system.
   */
  private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

  /**
   * Suffixes the inherited records name with "_" and the test run, so each test run keeps its own
   * records set (a base name X with tr 5 becomes X_5); ndcIP and ndcPort keep whatever values they
   * already had.
   */
  public JFRDiagnosticActions(int tr, DiagnosticToolEnum diagnosticToolEnum) {
    this.tr = tr;
    this.CAV_DIAGNOSTICS_TOOL_RECORDS = CAV_DIAGNOSTICS_TOOL_RECORDS + "_" + tr;
    this.diagnosticToolEnum = diagnosticToolEnum;
  }

  /**
   * Same as the two-argument constructor, plus the endpoint that every AdminServer created by this
   * instance connects through.
   */
  public JFRDiagnosticActions(int tr, DiagnosticToolEnum diagnosticToolEnum, String ndcIP , int ndcPort) {
    this.tr = tr;
    this.CAV_DIAGNOSTICS_TOOL_RECORDS = CAV_DIAGNOSTICS_TOOL_RECORDS + "_" + tr;
    this.diagnosticToolEnum = diagnosticToolEnum;
    this.ndcIP = ndcIP;
    this.ndcPort = ndcPort;
  }

  /**
   * Every FLIGHT_COMMAND call ends with these options; the leading space lets them follow the
   * operation-specific part directly. For pid 1234, wait time 60 and user u1 the result is " -p
   * 1234 -w 60 -u u1".
   */
  private String getCommonArgs(JFRinfoDTO jfRinfoDTO) {

    StringBuilder strCmdBuild = new StringBuilder();
    strCmdBuild.append(" -p ");
    strCmdBuild.append(jfRinfoDTO.getPid());
    strCmdBuild.append(" -w ");
    strCmdBuild.append(jfRinfoDTO.getWaitTime());
    strCmdBuild.append(" -u ");
    strCmdBuild.append(jfRinfoDTO.getUser());

    return strCmdBuild.toString();
  }

  /**
   * Runs one FLIGHT_COMMAND invocation and writes its output into the caller's baos, which the
   * caller reads afterwards. For app-agent targets cmd itself is never sent: only cmdArgs travels
   * in the request headers, and a reply containing "Error=" counts as failure, with the marker
   * removed and the rest added to outMsg. Other targets run cmd + " " + cmdArgs through a
   * DEFAULT_BOUND_MODE AdminServer. Any exception becomes false plus a message in outMsg, so
   * callers never see a throw from here.
   */
  private boolean executeCommand(JFRinfoDTO jfRinfoDTO, String cmd, String cmdArgs, ByteArrayOutputStream baos,
      StringBuffer outMsg)
  {
    try
    {
      Charset charset = StandardCharsets.UTF_8;
      AdminServer adminServer =  null;
      // Autoflush is on, so everything printed is already in baos when the method returns and the
      // caller decodes it.
      PrintStream printStream = new PrintStream(baos, true, charset.name());

      if(jfRinfoDTO.isAppAgentEnabled())
      {
        String result = getDataForAppAgentFromNDC(jfRinfoDTO, cmdArgs);
        // A null reply throws here and is turned into false by the catch below.
        if(result.contains("Error="))
        {
          outMsg.append(result.replace("Error=", ""));
          return false;
        }
        else
        {
          printStream.print(result);
          return true;
        }
      }
      else
      {
        adminServer = new AdminServer(jfRinfoDTO.getTr() , null , jfRinfoDTO.getTier(), jfRinfoDTO.getServerip(), jfRinfoDTO.getServerN(), AdminServer.DEFAULT_BOUND_MODE, ndcIP, ndcPort, outMsg, true);
      }

      // The single space is the only separator between the command and its arguments, which is why
      // the show, stop and remove argument strings can start without one.
      boolean result = adminServer.runCommand(cmd+ " "+cmdArgs, printStream);

      logger.info("Successfully executed command {} {} for tier {}, server IP {}, server name {} with result {}",
          cmd, cmdArgs, jfRinfoDTO.getTier(), jfRinfoDTO.getServerip(), jfRinfoDTO.getServerN(), result);

      return result;
    }
    catch (Exception e)
    {
      outMsg.append("Error in execute command. " + e.getMessage());

      logger.error("Error in executing command {} {}. Error message: {}", cmd, cmdArgs, e.getMessage());

      return false;
    }
  }

  /**
   * Sends a complete, preformatted command line rather than FLIGHT_COMMAND arguments;
   * copyFromAgentToDorrerioServer uses it for its download request. App-agent targets go through
   * an OUT_BOUND_MODE AdminServer with runAsyncCommand; others use DEFAULT_BOUND_MODE and
   * runCommand. The boolean comes straight from the AdminServer, and exceptions become false with
   * the message added to outMsg.
   */
  public boolean executeCustomCommand(DiagnosticsToolsDTO infoDTO, String commandWithArgs, ByteArrayOutputStream baos,
      StringBuffer outMsg)
  {
    try
    {
      Charset charset = StandardCharsets.UTF_8;
      AdminServer adminServer =  null;
      PrintStream printStream = new PrintStream(baos, true, charset.name());

      if(infoDTO.isAppAgentEnabled())
      {
        adminServer =  new AdminServer(infoDTO.getTr() , null , infoDTO.getTier(), infoDTO.getServerip(), infoDTO.getServerN(), AdminServer.OUT_BOUND_MODE, ndcIP, ndcPort, outMsg, true);
        boolean result = adminServer.runAsyncCommand(commandWithArgs, printStream);

        logger.info("Successfully executed async custom command {} for tier {}, server IP {}, server name {} with result {}",
            commandWithArgs, infoDTO.getTier(), infoDTO.getServerip(), infoDTO.getServerN(), result);

        return result;
      }
      else
      {
        adminServer = new AdminServer(infoDTO.getTr() , null , infoDTO.getTier(), infoDTO.getServerip(), infoDTO.getServerN(), AdminServer.DEFAULT_BOUND_MODE, ndcIP, ndcPort, outMsg, true);
        boolean result = adminServer.runCommand(commandWithArgs, printStream);

        logger.info("Successfully executed custom command {} for tier {}, server IP {}, server name {} with result {}",
             commandWithArgs, infoDTO.getTier(), infoDTO.getServerip(), infoDTO.getServerN(), result);

        return result;
      }

    }
    catch (Exception e)
    {
      outMsg.append("Error in execute command. " + e.getMessage());

      logger.error("Error in executing custom command {}. Error message: {}", commandWithArgs, e.getMessage());

      return false;
    }
  }

  /**
   * Appends one log entry to a recording and saves the whole DTO with update. With a null DTO the
   * record is loaded by id; if it is not found, null is returned and nothing is saved. Failed
   * saves and exceptions are only logged, so callers always get the DTO back, already carrying the
   * new log entry in memory. Callers that pass a live DTO therefore change the shared object
   * itself.
   */
  public JFRinfoDTO addLogInMongo(int level, String user, String msg, String id, int statusEnum, JFRinfoDTO jfRinfoDTO,
      StringBuffer errMsg)
  {
    try
    {
      logger.info("Id {}, level {}, user {}, status {} and \n message {}", id, level, user, statusEnum, msg);

      if (jfRinfoDTO == null)
      {

        JSONObject jsonObject = getRecordById(id, errMsg);

        if (jsonObject == null)
        {
          return jfRinfoDTO;
        }

        logger.info("Get Object by Id {} and \n Object  {} and \n message {}", id, jsonObject, errMsg);

        jfRinfoDTO = gson.fromJson(jsonObject.toString(), JFRinfoDTO.class);
        // The id is set from the argument so that the update below addresses the same record that
        // was read.
        jfRinfoDTO.setID(id);
      }

      // -1 means "keep the current status"; error paths elsewhere pass an error status here to
      // mark the record while logging.
      if (statusEnum != -1)
      {
        jfRinfoDTO.setStatus(statusEnum);
      }

      jfRinfoDTO.addLogs(level, user, msg);

      boolean flag = update(gson.toJson(jfRinfoDTO), jfRinfoDTO.getID(), errMsg);

      if (!flag)
      {
        logger.error("Error in adding log in mongo {}. Error message: {}", jfRinfoDTO, errMsg);
      }
    }
    catch (Exception e)
    {
      logger.error("Error in adding log in mongo {}. Error message: {}", jfRinfoDTO, errMsg, e);
    }

    return jfRinfoDTO;
  }

  /**
   * Starts a recording and stores it as a record. The method chooses a temp file path by machine
   * type, runs "-o start", then finds the recording id, either from the start output or by a show
   * command that may block for minutes. On success it inserts the record and starts the JFRManager
   * update thread. Without a recording id nothing is stored and FAIL is returned with the raw
   * output.
   */
  public JSONObject startFlightRecording(JFRinfoDTO jfRinfoDTO)
  {
    JSONObject jsonObject = new JSONObject();
    StringBuilder cmdArgs = new StringBuilder();
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());

    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      StringBuffer outMsg = new StringBuffer();

      // Any non-zero result means the alert manager path already answered: jsonObject was filled
      // by that call and is returned unchanged.
      Byte b  =  DiagnosticToolsUtility.checkAndProcessAlertManagerRequest(jfRinfoDTO , outMsg , jsonObject);
      if(!b.equals((byte)0))
        return jsonObject;

      // Only an exact "Windows", in any case, chooses the Windows temp path. The file name is
      // appended later with no separator, so both configured paths must end with one.
      if(jfRinfoDTO.getMachineType().equalsIgnoreCase("Windows"))
        jfRinfoDTO.setFilePath(DiagnosticToolsAdvsettings.advSettingsDTO.getGlobal().getWinTempPath());
      else
        jfRinfoDTO.setFilePath(DiagnosticToolsAdvsettings.advSettingsDTO.getGlobal().getTempPath());

      PartitionInfoUtils partitionInfo =  new PartitionInfoUtils();

      // With no partition the DTO keeps its earlier partition value; a non-numeric one throws
      // NumberFormatException, which the catch reports as FAIL.
      String partition = partitionInfo.getCurrentPartitionNameByTestRunNumber(jfRinfoDTO.getTr());

      if(partition != null)
        jfRinfoDTO.setPartition(Long.parseLong(partition));

      // For tier T1, server S1 and instance I1 this gives "T1_S1_I1_" followed by the stamp and
      // ".jfr".
      String fileName = jfRinfoDTO.getTier() + "_" + jfRinfoDTO.getServerN() + "_" + jfRinfoDTO.getInstance() + "_" + sdf.format(timestamp) + ".jfr";

      jfRinfoDTO.setFileName(fileName);

      // From here on filePath holds the full agent-side file path that show, stop, remove and the
      // app-agent FileName header all use.
      jfRinfoDTO.setFilePath(jfRinfoDTO.getFilePath() + jfRinfoDTO.getFileName());

      // Produces, for example, " -o start -l /tmp/T1_S1_I1_x.jfr -O <overwrite> -d 60s", with the
      // optional size and then the common options added after it.
      cmdArgs.append(" -o start -l ").append(jfRinfoDTO.getFilePath()).append(" -O ").append(jfRinfoDTO.getOverwrite())
          .append(" -d ").append(jfRinfoDTO.getDuration());

      // Zero or a negative size leaves the -S option out entirely.
      if (jfRinfoDTO.getFileSize() > 0)
        cmdArgs.append(" -S ").append(jfRinfoDTO.getFileSize());

      cmdArgs.append(getCommonArgs(jfRinfoDTO));

      if (!executeCommand(jfRinfoDTO, DiagnosticConstants.FLIGHT_COMMAND, cmdArgs.toString(), baos, outMsg))
      {
        // Both the tool's own output and any transport message from executeCommand go into msg,
        // and the argument string goes into details.
        StringBuffer buffer = new StringBuffer();
        String commandOutput = new String(baos.toByteArray());
        buffer.append("Error in starting java flight recording due to: \n");
        buffer.append(commandOutput);
        buffer.append(outMsg);

        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
        jsonObject.put(ResultJsonKeys.msg.getValue(), buffer.toString());
        jsonObject.put(ResultJsonKeys.details.getValue(), cmdArgs.toString());

        logger.error("Error in starting flight recording: {}", jsonObject.get(ResultJsonKeys.msg.getValue()));
        return jsonObject;
      }

      // Clear out message
      outMsg.setLength(0);

      String commandOutput = new String(baos.toByteArray());

      if (debugLevel > 0)
      {
        logger.info("Starting flight recording with command output: {}", commandOutput);
      }

      outMsg.append("Recording started successfully" + " for process ID = " + jfRinfoDTO.getPid() + ", Instance = "
          + jfRinfoDTO.getInstance() + " on server = " + jfRinfoDTO.getServerN() + "  in file "
          + jfRinfoDTO.getFilePath() + "\n");

      jfRinfoDTO.setStartTS(System.currentTimeMillis());
      // Every "s" is removed, and the rest is read as seconds and stored as milliseconds: "60s"
      // becomes "60000" and "1.5s" becomes "1500". Any other unit fails to parse and ends in the
      // FAIL catch. From here the duration field holds milliseconds, and actualDuration matches it
      // until stop replaces it with the measured time.
      jfRinfoDTO.setDuration(String.valueOf((long) (Double.parseDouble(jfRinfoDTO.getDuration().replace("s", "")) * 1000)));
      jfRinfoDTO.setActualDuration(Long.parseLong(jfRinfoDTO.getDuration()));
      jfRinfoDTO.setModifyBy(jfRinfoDTO.getUser());

      // Start output that already has the "RecordingId" header row is parsed directly; otherwise a
      // show command is issued to list recordings for the file. recId is null in both cases, so
      // the last data row wins.
      if (commandOutput.contains("RecordingId"))
      {
        parseFlightRecordingOutput(commandOutput, null, jfRinfoDTO);
      }
      else
      {
        // The boolean from show is ignored; whether a recording id was found is judged just below
        // by getRecId.
        showFlightRecording(jfRinfoDTO, null, outMsg);
      }

      jfRinfoDTO.setStatus(StatusEnum.Running.getValue());
      // Operation mirrors the status so both fields read Running in the stored record.
      jfRinfoDTO.setOperation(jfRinfoDTO.getStatus());

      // A null recId means no data row was parsed, so the recording is not stored and no update
      // thread starts.
      if (jfRinfoDTO.getRecId() != null)
      {
        jfRinfoDTO.addLogs(LevelEnum.INFO.getValue(), jfRinfoDTO.getUser(), "Recording started successfully...");
        if (!insert(gson.toJson(jfRinfoDTO), outMsg))
        {
          jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.WARNING);
          jsonObject.put(ResultJsonKeys.msg.getValue(), outMsg.toString());
          jsonObject.put(ResultJsonKeys.details.getValue(), cmdArgs.toString());
        }
        else
        {
          // objectId is read right after a successful insert and becomes the record's ID, which
          // later stop, copy and delete calls look up by.
          jfRinfoDTO.setID(objectId);

          jsonObject.put(JFRJsonKeys.ID.getValue(), objectId);
          jsonObject.put(JFRJsonKeys.recId.getValue(), jfRinfoDTO.getRecId());
          jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
          jsonObject.put(ResultJsonKeys.msg.getValue(), outMsg.toString());
          // The update thread starts only after the record has an ID, because the thread and
          // JFRManager.jfrManagerMap key on it.
          JFRManager.getInstance().startJfrUpdateThread(jfRinfoDTO , jfRinfoDTO.getMasterTR() , 0);
        }
      }
      else
      {
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
        outMsg.append(commandOutput);

        jsonObject.put(ResultJsonKeys.msg.getValue(), outMsg.toString());
        jsonObject.put(ResultJsonKeys.details.getValue(), cmdArgs.toString());
      }

      logger.info("Flight recording started successfully: {}", jsonObject.get(ResultJsonKeys.msg.getValue()).toString());
      return jsonObject;
    }
    catch (Exception e)
    {
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
      jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in starting flight recorder due to " + e.getMessage());
      jsonObject.put(ResultJsonKeys.details.getValue(), cmdArgs.toString());

      logger.error("Error in starting flight recording: {}", jsonObject.get(ResultJsonKeys.msg.getValue()), e);
      return jsonObject;
    }
  }

  /**
   * Lists recordings for the DTO's file and fills recId and fileSize through
   * parseFlightRecordingOutput, matching recId or, when it is null, taking the last row. There are
   * up to three attempts with a one-minute sleep between them, so the call can block for about two
   * minutes. Output saying the recording is "already running with same" counts as success without
   * parsing. Failed tries one and two each write a WARNING log to the record; the third writes an
   * ERROR log and returns false.
   */
  public boolean showFlightRecording(JFRinfoDTO jfRinfoDTO, String recId, StringBuffer outMsg)
  {
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      StringBuilder cmdArgs = new StringBuilder();

      cmdArgs.append("-o show -l ").append(jfRinfoDTO.getFilePath());
      cmdArgs.append(getCommonArgs(jfRinfoDTO));

      // Attempt counter: after two failures and two sleeps, the third failure brings it to 0 and
      // ends the loop.
      int errCount = 3;

      do
      {
        // A new buffer for each attempt keeps output from an earlier failed try out of the next
        // parse and error message.
        baos = new ByteArrayOutputStream();

        if (executeCommand(jfRinfoDTO, DiagnosticConstants.FLIGHT_COMMAND, cmdArgs.toString(), baos, outMsg))
        {
          String commandOutput = new String(baos.toByteArray());

          if (debugLevel > 0)
          {
            logger.info("Showing flight recording with command output: {}", commandOutput);
          }

          return parseFlightRecordingOutput(commandOutput, recId, jfRinfoDTO);
        }

        String commandOutput = new String(baos.toByteArray());

        // This reply counts as success even though recId and fileSize stay unset.
        if(commandOutput.contains("already running with same"))
          return true;

        errCount--;
        outMsg.append("Error in show java flight recording due to: \n");
        outMsg.append(commandOutput);

        if (errCount == 0)
        {
          // After 3 failed attempts, log the error and give up
          addLogInMongo(LevelEnum.ERROR.getValue(), jfRinfoDTO.getModifyBy(), outMsg.toString(), jfRinfoDTO.getID(), -1,
              jfRinfoDTO, outMsg);
          break;
        }

        addLogInMongo(LevelEnum.WARNING.getValue(), jfRinfoDTO.getModifyBy(), outMsg.toString(), jfRinfoDTO.getID(), -1,
            jfRinfoDTO, outMsg);

        // Wait one minute before retrying
        Thread.sleep(60 * 1000);

        // Clear error
        outMsg.setLength(0);

      } while (true);

    }
    catch (Exception e)
    {
      outMsg.append("Error in show java flight recording due to: " + e.getMessage());

      logger.error("Error in showing flight recording: {}", outMsg.toString(), e);
    }

    return false;
  }


  /**
   * Cancels a recording in a fixed order: stop, cancel its JFRManager thread, remove the agent
   * file, then delete the record and the local file. The first step that does not succeed decides
   * the returned JSON. The modifying user from the request is applied to whichever DTO is used,
   * since the map or stored copy holds the earlier modifier. A missing record yields a FAIL
   * without any command being run.
   */
  public JSONObject cancelRecording(JFRinfoDTO jfRinfoDTO)
  {
    JSONObject jsonObject = new JSONObject();
    StringBuffer outMsg = new StringBuffer();
    String user = jfRinfoDTO.getModifyBy();
    try
    {
      if (JFRManager.jfrManagerMap.get(jfRinfoDTO.getID()) != null)
      {
        jfRinfoDTO = JFRManager.jfrManagerMap.get(jfRinfoDTO.getID()).getJfRinfoDTO();
      }
      else
      {
        jsonObject = getRecordById(jfRinfoDTO.getID(), outMsg);
        if (jsonObject == null)
        {
          jsonObject = new JSONObject();
          jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
          jsonObject.put(ResultJsonKeys.msg.getValue(), "Fail to Cancel Recording");
          return jsonObject;
        }
        // convertToObject keeps the request's ID, user and modifyBy and takes every other field
        // from the stored JSON.
        jfRinfoDTO = convertToObject(jfRinfoDTO, jsonObject);
      }
      jfRinfoDTO.setModifyBy(user);
      addLogInMongo(LevelEnum.INFO.getValue(), jfRinfoDTO.getModifyBy(), "Cancelling recording...",
          jfRinfoDTO.getID(), -1, jfRinfoDTO, outMsg);
      jsonObject = stopFlightRecording(jfRinfoDTO);

      // Statuses are compared as strings, so WARNING from stop also ends the cancel here.
      if (!jsonObject.get(ResultJsonKeys.status.getValue()).toString()
          .equals(ResultTypeEnum.SUCCESS.toString())) return jsonObject;

      // The thread is cancelled only once the recording is stopped, so a failed stop leaves the
      // update thread running.
      JFRManager.getInstance().cancelThread(jfRinfoDTO);

      jsonObject = deleteFromAgent(jfRinfoDTO);
      if (!jsonObject.get(ResultJsonKeys.status.getValue()).toString()
          .equals(ResultTypeEnum.SUCCESS.toString())) return jsonObject;

      // a running recording has no copy on the Dorrerio server yet: only a failure stops the cancel
      jsonObject = deleteFromDorrerioServer(jfRinfoDTO);
      if (jsonObject.get(ResultJsonKeys.status.getValue()).toString()
          .equals(ResultTypeEnum.FAIL.toString())) return jsonObject;

      // This overwrites the status and msg of the last delete result, so a WARNING from that step
      // is reported as SUCCESS.
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
      jsonObject.put(ResultJsonKeys.msg.getValue(), "Recording cancelled Successfully");

    }
    catch (Exception e)
    {
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
      jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in Canceling flight recorder due to: " + e.getMessage());

      logger.error(jsonObject.get(ResultJsonKeys.msg.getValue()).toString(), e);
    }
    return jsonObject;
  }

  /**
   * Builds a fresh DTO from stored JSON. ID, user and modifyBy are copied from the request DTO, so
   * the caller's identity replaces the stored values for those three fields.
   */
  public JFRinfoDTO convertToObject(JFRinfoDTO jfRinfoDTO, JSONObject jsonObject)
  {
    JFRinfoDTO jfRinfoDTONew = gson.fromJson(jsonObject.toString(), JFRinfoDTO.class);
    jfRinfoDTONew.setID(jfRinfoDTO.getID());
    jfRinfoDTONew.setUser(jfRinfoDTO.getUser());
    jfRinfoDTONew.setModifyBy(jfRinfoDTO.getModifyBy());
    return jfRinfoDTONew;
  }

  public JSONObject stopFlightRecording(JFRinfoDTO jfRinfoDTO)
  {
    if (debugLevel > 0)
    {
      logger.info("Stopping method call : {}", jfRinfoDTO);
    }

    JSONObject jsonObject = new JSONObject();
    StringBuffer cmdArgs = new StringBuffer();

    // The caller's user is kept before the DTO is replaced and is put back after.
    String user = jfRinfoDTO.getModifyBy();

    StringBuffer outMsg = new StringBuffer();
    try
    {
      if (JFRManager.jfrManagerMap.get(jfRinfoDTO.getID()) != null)
      {
        jfRinfoDTO = JFRManager.jfrManagerMap.get(jfRinfoDTO.getID()).getJfRinfoDTO();
      }
      else
      {
        jsonObject = getRecordById(jfRinfoDTO.getID(), outMsg);
        if (jsonObject == null)
        {
          jsonObject = new JSONObject();
          jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
          jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in stopping java flight recording due to: " + outMsg
              .toString());
          return jsonObject;
        }
        jfRinfoDTO = convertToObject(jfRinfoDTO, jsonObject);
      }

      // When jsonObject came from getRecordById it still holds the record's fields; clearing it
      // leaves only the result keys in the response.
      jsonObject.clear();
      // Clear out message
      outMsg.setLength(0);

      jfRinfoDTO.setModifyBy(user);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      cmdArgs.append("-o stop -l ").append(jfRinfoDTO.getFilePath()).append(" -r ").append(jfRinfoDTO.getRecId());
      cmdArgs.append(getCommonArgs(jfRinfoDTO));

      if (debugLevel > 0)
      {
        logger.info("Stopping flight recording with command arguments: {}", cmdArgs);
      }

      if (!executeCommand(jfRinfoDTO, DiagnosticConstants.FLIGHT_COMMAND, cmdArgs.toString(), baos, outMsg))
      {
        StringBuffer buffer = new StringBuffer();
        String commandOutput = new String(baos.toByteArray());
        buffer.append("Error in stopping java flight recording due to: \n");
        buffer.append(commandOutput);

        // A transport or "Error=" message from executeCommand is appended only when there is one.
        if (outMsg.length() > 0)
        {
          buffer.append(outMsg);
        }

        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
        jsonObject.put(ResultJsonKeys.msg.getValue(), buffer.toString());
        jsonObject.put(ResultJsonKeys.details.getValue(), cmdArgs.toString());

        addLogInMongo(LevelEnum.ERROR.getValue(), jfRinfoDTO.getModifyBy(), buffer.toString(),
            jfRinfoDTO.getID(), -1, jfRinfoDTO, outMsg);
        return jsonObject;
      }

      // Clear out message
      outMsg.setLength(0);

      String commandOutput = new String(baos.toByteArray());

      if (debugLevel > 0)
      {
        logger.info("Stopped flight recording with command output: {}", commandOutput);
      }

      jfRinfoDTO.setStatus(StatusEnum.Stopped.getValue());
      jfRinfoDTO.setOperation(StatusEnum.Stopped.getValue());
      jfRinfoDTO.setEndTime(System.currentTimeMillis());
      // Both values are epoch milliseconds: a recording started at t and stopped 90,000 ms later
      // gets an actualDuration of 90000.
      long duration = jfRinfoDTO.getEndTime() - jfRinfoDTO.getStartTS();
      jfRinfoDTO.setActualDuration(duration);
      if (!update(gson.toJson(jfRinfoDTO), jfRinfoDTO.getID(), outMsg))
      {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Error in stopping java flight recording due to: \n");
        buffer.append(commandOutput);
        buffer.append(outMsg);

        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.WARNING);
        jsonObject.put(ResultJsonKeys.msg.getValue(), buffer.toString());
        jsonObject.put(ResultJsonKeys.details.getValue(), cmdArgs.toString());
        return jsonObject;
      }

      outMsg.append("Recording stopped successfully" + " for process ID = " + jfRinfoDTO.getPid() + ", Instance = "
          + jfRinfoDTO.getInstance() + " on server = " + jfRinfoDTO.getServerN() + "  in file "
          + jfRinfoDTO.getFilePath() + "\n");

      outMsg.append(commandOutput);

      addLogInMongo(LevelEnum.INFO.getValue(), jfRinfoDTO.getModifyBy(), "Recording stopped successfully",
          jfRinfoDTO.getID(), -1, jfRinfoDTO, outMsg);
      // The update thread is stopped only after the Stopped state has been saved.
      JFRManager.getInstance().stopJfrUpdateThread(jfRinfoDTO);
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
      jsonObject.put(ResultJsonKeys.msg.getValue(), outMsg.toString());

      return jsonObject;
    }
    catch (Exception e)
    {
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
      jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in stopping flight recorder due to " + e.getMessage());
      jsonObject.put(ResultJsonKeys.details.getValue(), cmdArgs.toString());

      addLogInMongo(LevelEnum.ERROR.getValue(), jfRinfoDTO.getModifyBy(), jsonObject.get(ResultJsonKeys.msg.getValue())
          .toString(), jfRinfoDTO.getID(), -1, jfRinfoDTO, outMsg);

      logger.trace("Error in stopping flight recording: {}", jsonObject.get(ResultJsonKeys.msg.getValue()), e);

      return jsonObject;
    }
  }

  /*
   * Method for deleting jfr file from dorrerio agent
   * */

  public JSONObject deleteFromAgent(JFRinfoDTO jfRinfoDTO)
  {
    if (debugLevel > 0)
    {
      logger.info("Delete from Agent method call : {}", jfRinfoDTO);
    }

    JSONObject jsonObject = new JSONObject();
    StringBuilder cmdArgs = new StringBuilder();

    StringBuffer outMsg = new StringBuffer();

    try
    {
      if (JFRManager.jfrManagerMap.get(jfRinfoDTO.getID()) != null)
      {
        jfRinfoDTO = JFRManager.jfrManagerMap.get(jfRinfoDTO.getID()).getJfRinfoDTO();
      }
      else
      {
        jsonObject = getRecordById(jfRinfoDTO.getID(), outMsg);
        if (jsonObject == null)
        {
          jsonObject = new JSONObject();
          jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
          jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in deleting java flight recording due to: " + outMsg
              .toString());
          return jsonObject;
        }
        jfRinfoDTO = convertToObject(jfRinfoDTO, jsonObject);
      }

      // Drops stored-record fields that getRecordById may have put into jsonObject, so only result
      // keys are returned.
      jsonObject.clear();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      cmdArgs.append("-o remove -l ").append(jfRinfoDTO.getFilePath());
      cmdArgs.append(getCommonArgs(jfRinfoDTO));

      if (debugLevel > 0)
      {
        logger.info("Deleting flight recording from agent with command arguments: {}", cmdArgs.toString());
      }

      if (!executeCommand(jfRinfoDTO, DiagnosticConstants.FLIGHT_COMMAND, cmdArgs.toString(), baos, outMsg))
      {
        StringBuffer buffer = new StringBuffer();
        String commandOutput = new String(baos.toByteArray());
        buffer.append("Error in deleting java flight recording due to: \n");
        buffer.append(commandOutput);
        buffer.append(outMsg);

        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
        jsonObject.put(ResultJsonKeys.msg.getValue(), buffer.toString());
        jsonObject.put(ResultJsonKeys.details.getValue(), cmdArgs.toString());

        addLogInMongo(LevelEnum.WARNING.getValue(), jfRinfoDTO.getModifyBy(), buffer.toString(),
            jfRinfoDTO.getID(), StatusEnum.ErrorAgentDelete.getValue(), jfRinfoDTO, outMsg);

        return jsonObject;
      }

      // Clear out message
      outMsg.setLength(0);

      String commandOutput = new String(baos.toByteArray());

      if (debugLevel > 0)
      {
        logger.info("Deleted flight recording from agent with command output: {}", commandOutput);
      }

      // filePath is cleared in the saved record; getDownLoadCommand and any later FLIGHT_COMMAND
      // built from this DTO would have no path to use.
      jfRinfoDTO.setFilePath(null);

      jfRinfoDTO.addLogs(LevelEnum.INFO.getValue(), jfRinfoDTO.getModifyBy(),
          "Recording deleted successfully from Agent Server");

      if (!update(gson.toJson(jfRinfoDTO), jfRinfoDTO.getID(), outMsg))
      {
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.WARNING);
        jsonObject.put(ResultJsonKeys.msg.getValue(), outMsg.toString());
        jsonObject.put(ResultJsonKeys.details.getValue(), cmdArgs.toString());
        return jsonObject;
      }

      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
      jsonObject.put(ResultJsonKeys.msg.getValue(), "File deleted successfully file " + jfRinfoDTO.getFileName()
          + " on server " + jfRinfoDTO.getServerN() + "'");

      logger.info("Flight recording deleted successfully: {}", jsonObject);

      return jsonObject;
    }
    catch (Exception e)
    {
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
      jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in deleting flight recording from server " + jfRinfoDTO
          .getServerN() + ".\n" + e.getMessage());
      jsonObject.put(ResultJsonKeys.details.getValue(), cmdArgs.toString());

      addLogInMongo(LevelEnum.WARNING.getValue(), jfRinfoDTO.getModifyBy(), "Error in deleting flight recording from "
          + "server " + jfRinfoDTO.getServerN() + "\n" + e.getMessage(), jfRinfoDTO.getID(),
          StatusEnum.ErrorAgentDelete.getValue(), jfRinfoDTO, outMsg);

      logger.error("Error in deleting flight recording from server {}: {}", jfRinfoDTO.getServerN(),
          jsonObject.get(ResultJsonKeys.msg.getValue()), e);

      return jsonObject;
    }
  }

  /**
   * Reads FLIGHT_COMMAND output from the last line upward, skipping any line containing
   * "RecordingId". A line with more than three "|" fields counts as a data row: field 0 is stored
   * as recId, and field 5, when present, as fileSize. With a null recId the first data row met,
   * which is the bottom one, wins. Otherwise rows are stored one by one until one's id matches.
   * Example: with recId null, "RecordingId|...\n7|a|b|c|d|2048" sets recId "7" and size 2048 and
   * returns true.
   */
  private boolean parseFlightRecordingOutput(String commandOutput, String recId, JFRinfoDTO jfRinfoDTO)
  {
    try
    {
      if (debugLevel > 0)
      {
        logger.info("Parsing flight recording output with command output: {}", commandOutput);
      }

      String[] records = commandOutput.split("\n");
      for (int i = (records.length - 1); i >= 0; i--)
      {
        String lastRecord = records[i];
        if (!lastRecord.contains("RecordingId"))
        {
          String[] fields = lastRecord.split("\\|");
          if (fields.length > 3)
          {
            // recId is overwritten on every data row visited, so a false return can still leave
            // the DTO holding the topmost data row's id.
            jfRinfoDTO.setRecId(fields[0]);
            if (fields.length > 5)
              jfRinfoDTO.setFileSize(Long.parseLong(fields[5]));

            if (recId == null || (recId.equals(fields[0])))
            {
              return true;
            }

          }
        }
      }
    }
    catch (Exception e)
    {
      // A non-numeric size field lands here and returns false, after recId has already been set
      // from that row.
      logger.trace("Error in parsing flight recording output due to exception: {}", e.getMessage());
    }

    return false;
  }

  /**
   * Builds the semicolon-separated "download_file_req" request sent through executeCustomCommand
   * for app-agent copies. Path is the same local directory that copyFromAgentToDorrerioServer
   * creates: work path, logs, TR<tr>, partition, server_logs, jfr_dumps, tier, server, instance.
   * filePath must be non-null and contain "/", or the substring call throws.
   */
  private String getDownLoadCommand(JFRinfoDTO jfRinfoDTO)
  {
    StringBuilder builder = new StringBuilder();

    String downloadFilePath = Config.getWorkPath() + "/logs/" + "TR" + jfRinfoDTO.getTr() + "/" + jfRinfoDTO
        .getPartition() + "/server_logs/" + "jfr_dumps/" + jfRinfoDTO.getTier() + "/" + jfRinfoDTO.getServerN() +
        "/" + jfRinfoDTO.getInstance();

    builder.append("download_file_req:FileName=");
    builder.append(jfRinfoDTO.getFileName());
    builder.append(";Tier=");
    builder.append(jfRinfoDTO.getTier());
    builder.append(";Server=");
    builder.append(jfRinfoDTO.getServerN());
    builder.append(";Instance=");
    builder.append(jfRinfoDTO.getInstance());
    builder.append(";TestRun=");
    builder.append(jfRinfoDTO.getTr());
    builder.append(";FileType=");
    // Takes the directory part of the agent file path: "/tmp/a.jfr" gives "/tmp".
    builder.append(jfRinfoDTO.getFilePath().substring(0, jfRinfoDTO.getFilePath().lastIndexOf("/")));
    builder.append(";TimeOut=");
    builder.append(jfRinfoDTO.getWaitTime());
    builder.append(";Path=");
    builder.append(downloadFilePath);
    builder.append(";DeleteFile=1");
    builder.append(";version=1;");

    return builder.toString();
  }

  /**
   * Copies the agent file into downloadPath under the same file name through a DEFAULT_BOUND_MODE
   * AdminServer; a downloadFile result of 0 means success. A non-zero result returns false without
   * adding anything to outMsg; only an exception message is added there.
   */
  private boolean downloadFileFromCmon(JFRinfoDTO infoDTO, String downloadPath, StringBuffer outMsg)
  {
    try
    {
      AdminServer adminServer = new AdminServer(infoDTO.getTr(), null, infoDTO.getTier(), infoDTO.getServerip(),
          infoDTO.getServerN(), AdminServer.DEFAULT_BOUND_MODE, ndcIP, ndcPort, outMsg, true);

      if (debugLevel > 0)
      {
        logger.info("Downloading file from CMON with file path: {} and download path: {}", infoDTO.getFilePath(),
            downloadPath);
      }

      if (adminServer.downloadFile(infoDTO.getFilePath(), downloadPath + "/" + infoDTO.getFileName(), true) == 0)
      {
        if (debugLevel > 0)
        {
          logger.info("File downloaded successfully from CMON");
        }
        return true;
      }
      else
      {
        if (debugLevel > 0)
        {
          logger.info("File download from CMON failed");
        }
      }
    }
    catch (Exception e)
    {
      outMsg.append(e.getMessage());
      logger.trace("Error in downloading file from CMON due to exception: {}", e.getMessage());
    }

    return false;
  }

  /*
   * Method for copying jfr file from dorrerio agent to dorrerio server
   * */

  public JSONObject copyFromAgentToDorrerioServer(JFRinfoDTO jfRinfoDTO)
  {
    // Copies the recording into a local directory, then marks the record Completed with the local
    // path and file size. App-agent targets use the async download request, and all others use
    // downloadFileFromCmon. Directory or download failures return FAIL and mark the record
    // ErrorCopy; a failed save returns WARNING.
    if (debugLevel > 0)
    {
      logger.info("Copy from Agent to dorrerio Server method call : {}", jfRinfoDTO);
    }

    // Built from the caller's DTO before it is swapped for the live or stored one, so tr,
    // partition, tier, server and instance come from the request.
    String downloadFilePath = Config.getWorkPath() + "/logs/" + "TR" + jfRinfoDTO.getTr() + "/" + jfRinfoDTO
        .getPartition() + "/server_logs/" + "jfr_dumps/" + jfRinfoDTO.getTier() + "/" + jfRinfoDTO.getServerN() + "/" +
        jfRinfoDTO.getInstance();

    JSONObject jsonObject = new JSONObject();

    StringBuffer outMsg = new StringBuffer();
    String user = jfRinfoDTO.getModifyBy();
    try
    {

      logger.info("Creating directory at: {}", downloadFilePath);

      if (JFRManager.jfrManagerMap.get(jfRinfoDTO.getID()) != null)
      {
        jfRinfoDTO = JFRManager.jfrManagerMap.get(jfRinfoDTO.getID()).getJfRinfoDTO();
      }
      else
      {
        jsonObject = getRecordById(jfRinfoDTO.getID(), outMsg);
        if (jsonObject == null)
        {
          jsonObject = new JSONObject();
          jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
          jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in copying java flight recording due to: " + outMsg
              .toString());
          return jsonObject;
        }
        jfRinfoDTO = convertToObject(jfRinfoDTO, jsonObject);
      }

      jsonObject.clear();
      jfRinfoDTO.setModifyBy(user);

      File file = new File(downloadFilePath);
      String commandOutput;
      // An existing directory is reused; otherwise the whole chain is created, and only a failed
      // mkdirs stops the copy.
      if (!file.isDirectory() && !file.mkdirs())
      {
        addLogInMongo(LevelEnum.ERROR.getValue(), jfRinfoDTO.getModifyBy(),
            "Error in Dorrerio Server path creation " + downloadFilePath + ".", jfRinfoDTO.getID(),
            StatusEnum.ErrorCopy.getValue(), jfRinfoDTO, outMsg);

        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
        jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in creating dorrerio server path " + downloadFilePath + ".");
        return jsonObject;
      }

      file = new File(downloadFilePath+"/"+jfRinfoDTO.getFileName());
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      if(!jfRinfoDTO.isAppAgentEnabled())
      {
        if(!downloadFileFromCmon(jfRinfoDTO, downloadFilePath, outMsg))
        {
          StringBuffer buffer = new StringBuffer();
          buffer.append("Error in copying java flight recording due to: \n");
          buffer.append(outMsg);
          jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
          jsonObject.put(ResultJsonKeys.msg.getValue(), buffer.toString());

          addLogInMongo(LevelEnum.ERROR.getValue(), jfRinfoDTO.getModifyBy(), buffer.toString(), jfRinfoDTO.getID(),
              StatusEnum.ErrorCopy.getValue(), jfRinfoDTO, outMsg);
          return jsonObject;
        }
      }
      else
      {
        // For app agents this sends the download request asynchronously, so success here means the
        // request was accepted.
        if (!executeCustomCommand(jfRinfoDTO, getDownLoadCommand(jfRinfoDTO), baos, outMsg))
        {
          StringBuffer buffer = new StringBuffer();
          commandOutput = new String(baos.toByteArray());
          buffer.append("Error in copying java flight recording due to: \n");
          buffer.append(commandOutput);
          buffer.append(outMsg);

          jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
          jsonObject.put(ResultJsonKeys.msg.getValue(), buffer.toString());

          addLogInMongo(LevelEnum.ERROR.getValue(), jfRinfoDTO.getModifyBy(), buffer.toString(), jfRinfoDTO.getID(),
              StatusEnum.ErrorCopy.getValue(), jfRinfoDTO, outMsg);
          return jsonObject;
        }

        // Clear out message
        outMsg.setLength(0);
      }

      if (debugLevel > 0)
      {
        commandOutput = new String(baos.toByteArray());
        logger.info("Copying ......... " + commandOutput);
      }

      jfRinfoDTO.setDorrerioServerPath(downloadFilePath);
      // File.length returns 0 for a missing file, so the recorded size is 0 when the asynchronous
      // download has not yet delivered it.
      jfRinfoDTO.setFileSize(file.length());
      jfRinfoDTO.setStatus(StatusEnum.Completed.getValue());
      jfRinfoDTO.addLogs(LevelEnum.INFO.getValue(), jfRinfoDTO.getModifyBy(),
          "Copied successfully from Agent Server");

      boolean isUpdated = update(gson.toJson(jfRinfoDTO), jfRinfoDTO.getID(), outMsg);
      if (!isUpdated)
      {
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.WARNING);
        jsonObject.put(ResultJsonKeys.msg.getValue(), "Copied Successfully\n" + outMsg.toString());
        return jsonObject;
      }

      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
      jsonObject.put(ResultJsonKeys.msg.getValue(), "Copied Successfully");
      jsonObject.put(JFRJsonKeys.dorrerioServerPath.getValue(), downloadFilePath);
    }
    catch (Exception e)
    {
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
      jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in copying java flight recording due to: \n" + (
          e.getMessage() == null ? "" : e.getMessage()));

      addLogInMongo(LevelEnum.ERROR.getValue(), jfRinfoDTO.getModifyBy(), jsonObject.get(ResultJsonKeys.msg.getValue())
          .toString(), jfRinfoDTO.getID(), StatusEnum.ErrorCopy.getValue(), jfRinfoDTO, outMsg);

      logger.error("Error in copying JFR recording: {}", e.getMessage(), e);
    }

    return jsonObject;
  }

  /*
   * Method for deleting jfr file from dorrerio server
   * */

  public JSONObject deleteFromDorrerioServer(JFRinfoDTO jfRinfoDTO)
  {
    // Deletes the stored record first and then the local copy at dorrerioServerPath plus the file
    // name. If the record delete fails, the method returns WARNING and logs ErrorDorrerioDelete,
    // leaving the file untouched. A missing local file gives WARNING, which is what a recording
    // that was never copied produces. A failed file delete gives FAIL even though the record is
    // already gone.
    if (debugLevel > 0)
    {
      logger.info("Delete from dorrerio Server method call : {}", jfRinfoDTO);
    }

    JSONObject jsonObject = new JSONObject();
    String downloadFilePath = jfRinfoDTO.getDorrerioServerPath() + "/" + jfRinfoDTO.getFileName();

    File downloadFile = new File(downloadFilePath);
    StringBuffer outMsg = new StringBuffer();

    try
    {
      boolean flag = delete(jfRinfoDTO.getID(), outMsg);

      if (!flag)
      {
        addLogInMongo(LevelEnum.ERROR.getValue(), jfRinfoDTO.getModifyBy(),
            "Error in deleting recording file from Dorrerio Server", jfRinfoDTO.getID(),
            StatusEnum.ErrorDorrerioDelete.getValue(), jfRinfoDTO, outMsg);

        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.WARNING);
        jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in deleting file '" + downloadFilePath + "'\n" + outMsg
            .toString());
        return jsonObject;
      }

      if (!downloadFile.exists())
      {
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.WARNING);
        jsonObject.put(ResultJsonKeys.msg.getValue(), "File '" + jfRinfoDTO.getFileName() + "' does not exist");
      }
      else if (!downloadFile.delete())
      {
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
        jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in deleting file '" + downloadFilePath + "'");
      }
      else
      {
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
        jsonObject.put(ResultJsonKeys.msg.getValue(), "File deleted successfully on path '" + downloadFilePath);
      }
    }
    catch (Exception e)
    {
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
      jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in deleting file '" + downloadFilePath + "'\n" + e
          .getMessage());

      addLogInMongo(LevelEnum.ERROR.getValue(), jfRinfoDTO.getModifyBy(),
          "Error in deleting recording file from Dorrerio Server", jfRinfoDTO.getID(),
          StatusEnum.ErrorDorrerioDelete.getValue(), jfRinfoDTO, outMsg);

      logger.trace(jsonObject.get(ResultJsonKeys.msg.getValue()), e);
    }

    return jsonObject;
  }

  /**
   * Maps a stored status code to the label shown in the list. Running, StillRunning and Copying
   * all read "Recording"; Stopped reads "Stopping". Completed and ErrorAgentDelete both give the
   * text of StatusEnum.Completed, and any other code, including Error, gives the text of
   * StatusEnum.Error.
   */
  public String getMapStatus(int status)
  {

    if (status == StatusEnum.Running.getValue())
    {
      return "Recording";
    }
    else if (status == StatusEnum.StillRunning.getValue())
    {
      return "Recording";
    }
    else if (status == StatusEnum.Completed.getValue() || status == StatusEnum.ErrorAgentDelete.getValue())
    {
      return StatusEnum.Completed.toString();
    }
    else if (status == StatusEnum.Stopped.getValue())
    {
      return "Stopping";
    }
    else if (status == StatusEnum.Copying.getValue())
    {
      return "Recording";
    }

    return StatusEnum.Error.toString();

  }

  /**
   * Returns all records from the inherited list call, adding to each one an mStatus label and a
   * string ID taken from getOID. A null list is returned as null. An exception partway through
   * returns the array with only the earlier entries annotated.
   */
  public JSONArray getList(StringBuffer errMsg)
  {
    JSONArray jsonArray = new JSONArray();

    try
    {
      jsonArray = list(errMsg);

      if (jsonArray == null)
      {
        return jsonArray;
      }

      for (int i = 0; i < jsonArray.size(); i++)
      {
        JSONObject jsonObject = (JSONObject) jsonArray.get(i);

        String _id = getOID(jsonObject);

        // Entries with no status, or one that is not a Long, default to the Error code and so to
        // the Error label.
        int status = StatusEnum.Error.getValue();

        try
        {
          if (jsonObject.get(JFRJsonKeys.status.getValue()) != null)
          {
            // json-simple parses JSON integers as Long, hence the cast before narrowing to int.
            status = ((Long) jsonObject.get(JFRJsonKeys.status.getValue())).intValue();
          }
        }
        catch (Exception e)
        {
          logger.trace("Getting Unknown Status for Object {} Error = ", jsonObject, e);
        }

          jsonObject.put(JFRJsonKeys.mStatus.getValue(), getMapStatus(status));


        jsonObject.put(JFRJsonKeys.ID.getValue(), _id);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      logger.trace("Exception in reading", e);
    }

    return jsonArray;
  }

  /**
   * Builds the app-agent request: a "run_async_command_req" message for the DTO's tier, server and
   * instance. Its headers carry FLIGHT_COMMAND, the full filePath, the argument string, the test
   * run and the partition. The raw reply string is returned; executeCommand treats "Error=" in it
   * as failure and otherwise passes the reply on as command output.
   */
  public String getDataForAppAgentFromNDC(JFRinfoDTO jfrInfoDto, String cmdArgs)
  {
    HashMap<String, String> customHeaderList = new HashMap<>();
    customHeaderList.put("Command", DiagnosticConstants.FLIGHT_COMMAND);
    customHeaderList.put("FileName",jfrInfoDto.getFilePath());
    customHeaderList.put("Arguments", cmdArgs);
    customHeaderList.put("ExecuteForceFully", "0");
    customHeaderList.put("TestRun", jfrInfoDto.getTr() + "");
    // An unset partition is sent as whatever getPartition returns, converted to text by the string
    // concatenation.
    customHeaderList.put("PartitionIdx", jfrInfoDto.getPartition() + "");

    NDCMessageParameters ndcMsgParam = new NDCMessageParameters();
    ndcMsgParam.setTierName(jfrInfoDto.getTier());
    ndcMsgParam.setServerName(jfrInfoDto.getServerN());
    ndcMsgParam.setInstanceName(jfrInfoDto.getInstance());
    ndcMsgParam.setVersion("2.0");
    ndcMsgParam.setConnection("new");
    ndcMsgParam.setNdMsgName("run_async_command_req");
    ndcMsgParam.setBodyContentType("json");
    ndcMsgParam.setTimeOut(600000);
    ndcMsgParam.setCustomHeaderList(customHeaderList);
    NDCConnectionMessage ndcMsgConObj = new NDCConnectionMessage();
    return ndcMsgConObj.getDataFromNDC(ndcMsgParam, true);
  }

}
