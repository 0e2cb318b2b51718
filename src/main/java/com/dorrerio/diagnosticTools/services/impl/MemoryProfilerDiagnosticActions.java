/*
 * Starts memory or mutex-lock profiling sessions on an agent through an NDC request, keeps one
 * record per session through the inherited record methods, and later lists, deletes or reads back
 * those sessions and their result files. startMemoryProfiling fills in timing, name and partition
 * on the DTO, inserts it, takes the new objectId as the session ID and appends a log entry, then
 * calls ndcConnection. ndcConnection builds the request body from the first stored settings
 * document (getBodyData) and from the session's own configuration string (setConfiguration).
 * addLogInMongo is shared by the start and delete paths to write a log line and an optional status
 * back onto the stored record. deleteSessionFiles and readSessionResponse build file paths under
 * the work directory and pass them through isWithin before touching disk.
 */
package com.dorrerio.diagnosticTools.services.impl;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.DiagnosticToolEnum;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.JFRJsonKeys;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.LevelEnum;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.ResultJsonKeys;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.ResultTypeEnum;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.StatusEnum;
import com.dorrerio.diagnosticTools.dto.DiagnosticToolsMutexLockSettings;
import com.dorrerio.diagnosticTools.dto.LockMapDto;
import com.dorrerio.diagnosticTools.dto.MemLeaksRespDto;
import com.dorrerio.diagnosticTools.dto.MemoryProfilerDTO;
import com.dorrerio.diagnosticTools.dto.MemoryProfilerResponseDto;
import com.dorrerio.diagnosticTools.dto.MutexLockResponseDto;
import com.dorrerio.diagnosticTools.services.DiagnosticRecordsService;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pac1.Bean.Config;
import pac1.Bean.NDCMessage.NDCConnectionMessage;
import pac1.Bean.NDCMessage.NDCMessageParameters;
import pac1.Bean.PartitionInfoUtils;

public class MemoryProfilerDiagnosticActions extends DiagnosticRecordsService {

  private static final Logger logger = LogManager.getLogger(MemoryProfilerDiagnosticActions.class);
  /**
   * Test run number, set by the constructor, which also uses it to suffix the records name.
   */
  protected int tr = -1;
  /**
   * Every logging guard in this class tests debugLevel > 0, so with 5 all those info lines are
   * written.
   */
  protected int debugLevel = 5;
  protected Gson gson = new Gson();
  /**
   * Resolved once per instance from the factory singleton; only getBodyData uses it, to read the
   * settings collection named below.
   */
  private CrudRepository crudRepository  = DBManagerFactory.getDBManagerInstance().getRepository();
  protected String CAV_ADVANCE_SETTINGS = "DiagnosticToolsSetting";
  /**
   * Formats the timestamp suffix of session names with underscores only, so the name can go
   * straight into the result file names built in deleteSessionFiles.
   */
  private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
  private final SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

  public MemoryProfilerDiagnosticActions(int tr, DiagnosticToolEnum diagnosticToolEnum) {
    super();
    this.tr = tr;
    // Appends the test run to the inherited records name, so tr 42 gives "<name>_42"; it runs once
    // per instance, so each test run gets its own name.
    this.CAV_DIAGNOSTICS_TOOL_RECORDS = CAV_DIAGNOSTICS_TOOL_RECORDS + "_" + tr;
    this.diagnosticToolEnum = diagnosticToolEnum;
  }

  /**
   *
   * start memory profiling - This method is used for starting a memory or mutex profiling session
   *
   * @param memProfDto
   * @return JSONObject
   */
  public JSONObject startMemoryProfiling(MemoryProfilerDTO memProfDto) {
    // Result carries a status and msg: SUCCESS when the agent reply holds none of the failure
    // markers, WARNING when the insert fails or the reply reports a failure, FAIL when any
    // exception escapes.
    JSONObject jsonObject = new JSONObject();
    try {
      // Collects error text from insert and from the agent reply; it is handed to addLogInMongo so
      // the stored log holds the same text.
      StringBuffer outMsg = new StringBuffer();
      if (debugLevel > 0)
        logger.info("Starting memory profiling...");

      // Stored as Running so that getList can later switch it to Completed once startTS plus
      // duration has passed.
      memProfDto.setStatus(StatusEnum.Running.getValue());

      memProfDto.setStartTS(System.currentTimeMillis());
      // Duration is a string in seconds, so "60" gives endTime = startTS + 60000; a non-numeric
      // value throws here and ends in FAIL. The product is an int, so durations above 2147483
      // seconds wrap before being widened.
      long endTime = memProfDto.getStartTS() + (Integer.parseInt(memProfDto.getDuration()) * 1000);
      memProfDto.setEndTime(String.valueOf(endTime));
      memProfDto.setModifyBy(memProfDto.getUser());
      Timestamp timestamp = new Timestamp(System.currentTimeMillis());
      // Name is tier_server_instance_timestamp; deleteSessionFiles builds the file names from this
      // exact value, so it must not change after the session starts.
      memProfDto.setName(memProfDto.getTier()+"_"+memProfDto.getServerN()+"_"+memProfDto.getInstance()+"_"+sdf.format(timestamp));
      PartitionInfoUtils partitionInfo = new PartitionInfoUtils();
      // A null partition leaves the DTO's partition as it was; a non-numeric one makes parseLong
      // throw and the call returns FAIL.
      String partition = partitionInfo.getCurrentPartitionNameByTestRunNumber(memProfDto.getTr());
      if (partition != null)
        memProfDto.setPartition(Long.parseLong(partition));
      //Insert Detail data in Mongo
      if (!insert(gson.toJson(memProfDto), outMsg)) {
        // Nothing was sent to the agent on this path, so the caller gets WARNING and the record is
        // marked ErrorCopy.
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.WARNING);
        jsonObject.put(ResultJsonKeys.msg.getValue(), outMsg.toString());
        addLogInMongo(LevelEnum.ERROR.getValue(), memProfDto.getModifyBy(),"Error in inserting data to Mongo DB", memProfDto.getID(), StatusEnum.ErrorCopy.getValue(), memProfDto, outMsg);
        return jsonObject;
      }
      // The ID must come from the insert before any addLogInMongo call, because that method
      // updates the record by this ID.
      memProfDto.setID(objectId);
      // Status -1 tells addLogInMongo to keep the Running status and only append the log line.
      addLogInMongo(LevelEnum.INFO.getValue(), memProfDto.getModifyBy(),"Starting " + memProfDto.getType() + " session...", memProfDto.getID(), -1, memProfDto, outMsg);
      //make connection to the agent and start the session.
      String result = ndcConnection(memProfDto);
      // The success check is case-sensitive, while the pattern below is not, so text containing
      // only "error:" in lowercase takes this branch.
      if (!result.contains("Failed")&&!result.contains("Error")&&!result.contains("ERROR"))
      {
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
        jsonObject.put(ResultJsonKeys.msg.getValue(), "Session started successfully");
      }
      else
      {
        String substringAfterMatch = "";
        // The search ignores case and stops at the first marker; the text after it becomes the
        // message.
        Pattern pattern = Pattern.compile("(?i)(Failed:|Error:|ERROR:)");
        Matcher matcher = pattern.matcher(result);
        if (matcher.find()) {
          substringAfterMatch = result.substring(matcher.end()).trim();
          // The last two characters of the trimmed remainder are dropped; a remainder shorter than
          // two characters makes substring throw, and the outer catch returns FAIL.
          substringAfterMatch  = substringAfterMatch.substring(0,substringAfterMatch .length() - 2);
        }else{
          // The marker word appeared without a colon, so the whole reply is used as the message.
          substringAfterMatch  = result;
        }
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.WARNING);
        jsonObject.put(ResultJsonKeys.msg.getValue(), substringAfterMatch );
        outMsg.append(substringAfterMatch );
        // ErrorCopy marks the stored session as failed; getMapStatus shows it as Error.
        addLogInMongo(LevelEnum.ERROR.getValue(), memProfDto.getModifyBy(),"Error in getting data from NDC", memProfDto.getID(), StatusEnum.ErrorCopy.getValue(), memProfDto, outMsg);
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Covers parse errors in duration or partition and any failure while building the message;
      // the session may already be stored as Running at this point.
      jsonObject.put(ResultJsonKeys.status.getValue(),ResultTypeEnum.FAIL);
      jsonObject.put(ResultJsonKeys.msg.getValue(),"Error in starting profiling due to " + e.getMessage());
      logger.error("Error in starting profiling: {}",jsonObject.get(ResultJsonKeys.msg.getValue()), e);
    }
    return jsonObject;
  }

  /**
   * This function is used for get current body data
   * @return JSONArray
   */
  public JSONArray getBodyData(){
    // A null filter reads every settings document; ndcConnection only looks at the first one and
    // at the count.
    return crudRepository.find(CAV_ADVANCE_SETTINGS,null);
  }

  /**
   * This function is used for making the table for configurations
   * @param configuration
   * @return Map
   */
  public HashMap setConfiguration(String configuration){
    // Parses "key=int" pairs split by ';', e.g. "topNmutexlocks=5;durTopMutexlocksFind=30" gives
    // {topNmutexlocks=5, durTopMutexlocksFind=30}. Pairs without exactly one '=' are skipped, a
    // repeated key keeps its last value, a non-integer value throws, and a null string throws.
    HashMap<String,Integer> configurationList = new HashMap<String,Integer>();
    String[] configurationPair = configuration.split(";");
    for (String pair : configurationPair) {
      String[] keyValue = pair.split("=");
      if (keyValue.length == 2) {
        configurationList.put(keyValue[0], Integer.parseInt(keyValue[1]));
      }
    }
    return configurationList;
  }

  /**
   * This function is used for forming request and send request and get the response from agent
   * @param memProfDto
   * @return response received from NDC
   */
  public String ndcConnection(MemoryProfilerDTO memProfDto){
    // Returns the agent's raw reply, or an error text built in the catch below.
    String result = "";
    if(debugLevel > 0)
      logger.info("Making NDC Connection...");
    try{
        NDCMessageParameters ndcMsgParam = new NDCMessageParameters();
        ndcMsgParam.setTierName(memProfDto.getTier());
        ndcMsgParam.setServerName(memProfDto.getServerN());
        ndcMsgParam.setInstanceName(memProfDto.getInstance());
        ndcMsgParam.setVersion("2.0");
        ndcMsgParam.setConnection("new");
        // The DTO type is compared with the enum constant; any type other than MemoryProfiler is
        // sent as a lock profile request.
        if(memProfDto.getType().equals(DiagnosticToolEnum.MemoryProfiler))
          ndcMsgParam.setNdMsgName("MemoryProfillingRequest");
        else
          ndcMsgParam.setNdMsgName("lock_profile_session_request");
        ndcMsgParam.setBodyContentType("json");
        ndcMsgParam.setHeaderContentType("json");
        // Timeout is duration * 60 + 300, so duration "60" gives 3900.
        ndcMsgParam.setTimeOut(Integer.parseInt(memProfDto.getDuration())*60+300);
        ndcMsgParam.setAgentType("Java");
        HashMap<String, String> customHeaderList = new HashMap<String, String>();
        // Both headers are sent as decimal strings; a partition never set goes out as the DTO's
        // default value.
        customHeaderList.put("TestRun", Integer.toString(memProfDto.getTr()));
        customHeaderList.put("PartitionIdx", Long.toString(memProfDto.getPartition()));
        ndcMsgParam.setCustomHeaderList(customHeaderList);
        JSONObject reqBodyObj = new JSONObject();
        // A fresh settings DTO supplies the mutex values that are never read from the stored
        // settings, such as sessionOverhead and maxlockcount.
        DiagnosticToolsMutexLockSettings mutexLockSettingsDto = new DiagnosticToolsMutexLockSettings();
        reqBodyObj.put("name",memProfDto.getName());
        reqBodyObj.put("duration",Integer.parseInt(memProfDto.getDuration()));
        JSONArray jsonArray = getBodyData();
        // Keys missing from the configuration string give null here, and the body then carries
        // null for those fields.
        HashMap<String,Integer> configurationList = setConfiguration(memProfDto.getConfiguration());
        // Defaults apply when no settings document exists, or when the first one has a non-null
        // msg and a false status. If msg is set but status is null, the boolean cast throws and
        // the catch reports an error.
        if(jsonArray.size() == 0  || !( ((JSONObject)jsonArray.get(0)).get("msg") == null || (boolean)((JSONObject)jsonArray.get(0)).get("status") ) ){   // applying default values
          if(memProfDto.getType().equals(DiagnosticToolEnum.MemoryProfiler)){
            // The memory defaults are fixed values with empty class filters; only the top-N, find
            // duration and profiler type come from the session's configuration.
            reqBodyObj.put("frequency",20);
            reqBodyObj.put("topNClassToInstrument",configurationList.get("topNClassToInstrument"));
            reqBodyObj.put("durTopClassFind", configurationList.get("durTopClassFind"));
            reqBodyObj.put("maxStackTraceCount",1000);
            reqBodyObj.put("stackTraceDepth",50);
            reqBodyObj.put("memoryProfilerType",configurationList.get("memoryProfilerType"));
            reqBodyObj.put("blackListClasses", new ArrayList<String>());
            reqBodyObj.put("whiteListClasses",new ArrayList<String>());
          }else{
            // The mutex defaults send no frequency field, unlike the stored-settings branch below.
            reqBodyObj.put("sessionOverhead",mutexLockSettingsDto.getSessionOverhead());
            reqBodyObj.put("topNmutexlocks",configurationList.get("topNmutexlocks"));
            reqBodyObj.put("durTopMutexlocksFind",configurationList.get("durTopMutexlocksFind"));
            reqBodyObj.put("maxlockcount",mutexLockSettingsDto.getMaxlockcount());
            reqBodyObj.put("maxthreadcount",mutexLockSettingsDto.getMaxthreadcount());
            reqBodyObj.put("maxstacktracecount",mutexLockSettingsDto.getMaxstacktracecount());          }
        }else {
          // With more than one settings document, neither branch runs and the body carries only
          // name and duration.
          if (jsonArray.size() == 1){
            if(memProfDto.getType().equals(DiagnosticToolEnum.MemoryProfiler)) {
              JSONObject object = (JSONObject) jsonArray.get(0);
              // A missing memProfiler object makes the next lines throw, and the catch returns an
              // error text instead of sending.
              JSONObject memProfilerObject = (JSONObject) object.get("memProfiler");
              ArrayList<String> whiteListClasses=new ArrayList<String>();
              ArrayList<String> blackListClasses= new ArrayList<String>();
              // A missing includeClass or excludeClass key throws here. ndcConnection catches it
              // and returns the error. An empty string leaves the list empty.
              if(memProfilerObject.get("includeClass").toString().length() != 0){
                 // "a.B;c.D" becomes the list [a.B, c.D]; entries are not trimmed or
                 // de-duplicated.
                 whiteListClasses = new ArrayList<String>(Arrays.asList(memProfilerObject.get("includeClass").toString().split(";")));
              }
              if(memProfilerObject.get("excludeClass").toString().length() != 0){
                blackListClasses = new ArrayList<String>(Arrays.asList(memProfilerObject.get("excludeClass").toString().split(";")));
              }
              // Stored values are copied as parsed from the settings document, with no range or
              // type check.
              reqBodyObj.put("frequency",memProfilerObject.get("frequency"));
              reqBodyObj.put("topNClassToInstrument",configurationList.get("topNClassToInstrument"));
              reqBodyObj.put("durTopClassFind",configurationList.get("durTopClassFind"));
              reqBodyObj.put("maxStackTraceCount",memProfilerObject.get("maxStackTraceCount"));
              reqBodyObj.put("stackTraceDepth",memProfilerObject.get("stackTraceDepth"));
              reqBodyObj.put("memoryProfilerType",configurationList.get("memoryProfilerType"));
              reqBodyObj.put("blackListClasses", blackListClasses);
              reqBodyObj.put("whiteListClasses",whiteListClasses);
            }else{
              JSONObject object = (JSONObject) jsonArray.get(0);
              JSONObject mutexLockObject = (JSONObject) object.get("mutexLock");
              // sessionOverhead and maxlockcount still come from the DTO defaults; thread count,
              // stack trace count and frequency come from the stored mutexLock object.
              reqBodyObj.put("sessionOverhead",mutexLockSettingsDto.getSessionOverhead());
              reqBodyObj.put("topNmutexlocks",configurationList.get("topNmutexlocks"));
              reqBodyObj.put("durTopMutexlocksFind",configurationList.get("durTopMutexlocksFind"));
              reqBodyObj.put("maxlockcount",mutexLockSettingsDto.getMaxlockcount());
              reqBodyObj.put("maxthreadcount",mutexLockObject.get("maxThreadCount"));
              reqBodyObj.put("maxstacktracecount",mutexLockObject.get("maxStackTraceCount"));
              reqBodyObj.put("frequency", mutexLockObject.get("frequency"));
            }
          }
        }
        // Gson serializes the JSONObject as a plain map, so the body is a flat JSON object with
        // the keys put above.
        ndcMsgParam.setReqBody(gson.toJson(reqBodyObj));
        NDCConnectionMessage connection = new NDCConnectionMessage();
        result = connection.getDataFromNDC(ndcMsgParam, false);
      }
    catch(Exception e){
      // Reported as an error, so startMemoryProfiling does not take the session as started.
      result = "Error in sending the session request: " + e;
      logger.error("Error in ndcConnection method : {}", e);
    }
    return result;
  }

  /**
   *
   * This method is used for add Log in Mongo DB
   *
   * @param level
   * @param user
   * @param msg
   * @param id
   * @param statusEnum
   * @param memProfDto
   * @param errMsg
   * @return MemoryProfilerDTO
   */
  public MemoryProfilerDTO addLogInMongo(int level,String user,String msg,String id,int statusEnum,MemoryProfilerDTO memProfDto,StringBuffer errMsg){
    // When the DTO is null it is loaded by id; if no record is found, null is returned and nothing
    // is written. Otherwise the log is appended and the whole DTO is written back over the record.
    // Failures are only logged, so callers cannot tell whether the log was saved.
    try {
      if (debugLevel > 0) logger.info("Id {}, level {}, user {}, status {} and \n message {}", id, level, user, statusEnum, msg);
      if (memProfDto == null) {
        JSONObject jsonObject = getRecordById(id, errMsg);
        if (jsonObject == null)
          return memProfDto;
        if (debugLevel > 0) logger.info("Get Object by Id {} and \n Object  {} and \n message {}", id, jsonObject, errMsg);
        memProfDto = gson.fromJson(jsonObject.toString(), MemoryProfilerDTO.class);
        // The ID is taken from the argument so the update below targets the same record that was
        // read.
        memProfDto.setID(id);
      }
      if(statusEnum != -1)
        memProfDto.setStatus(statusEnum);
      memProfDto.addLogs(level, user, msg);
      // The update replaces the record with the full serialized DTO, so any field changed on
      // memProfDto by the caller is stored as well.
      boolean flag = update(gson.toJson(memProfDto), memProfDto.getID(), errMsg);
      if (!flag)
        logger.error("Error in adding log in mongo {}. Error message: {}", memProfDto, errMsg);
    } catch (Exception e) {
      logger.error("Error in adding log in mongo {}. Error message: {}", memProfDto, errMsg, e);
    }
    return memProfDto;
  }

  /**
   * get all Mongo Object Details from mongoDb
   *
   * @param errMsg
   * @return JSONArray
   */
  public JSONArray getList(StringBuffer errMsg) {
    // A null from list is returned as null, not as an empty array. Status changes made below exist
    // only in the returned JSON and are not written back.
    JSONArray jsonArray = new JSONArray();
    try {
      jsonArray = list(errMsg);
      if (jsonArray == null) {
        return jsonArray;
      }
      for (int i = 0; i < jsonArray.size(); i++) {
        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
        String _id = getOID(jsonObject);
        // Error is the fallback when a record has no status or its fields cannot be read.
        int status = StatusEnum.Error.getValue();
        try {
          if (jsonObject.get(JFRJsonKeys.status.getValue()) != null) {
            // The status is expected as a Long, as the JSON parser gives for integers; any other
            // type throws and the status stays Error.
            status = ((Long)jsonObject.get(JFRJsonKeys.status.getValue())).intValue();
            if (status == StatusEnum.Running.getValue()) {
              // Example: startTS 1000 and duration "5" give endTime 6000, and from time 6001 on
              // the record is shown as Completed. A non-string duration throws after status was
              // read, so the record keeps Running.
              long endTime = (long) jsonObject.get("startTS") + (Integer.parseInt((String) jsonObject.get("duration")) * 1000);
              long currentTime = System.currentTimeMillis();
              if (currentTime > endTime)
                status = StatusEnum.Completed.getValue();
              jsonObject.put("endTime", endTime);
              jsonObject.put("status", status);
              jsonObject.put("startTS",(long)jsonObject.get("startTS"));
            }else{
              jsonObject.put("startTS",(Long)jsonObject.get("startTS"));
            }
          }
        } catch (Exception e) {
          logger.trace("Getting Unknown Status for Object {} Error = ", jsonObject, e);
        }
        // The display label and the string ID are added to every record, even when reading its
        // status failed.
        jsonObject.put(JFRJsonKeys.mStatus.getValue(), getMapStatus(status));
        jsonObject.put(JFRJsonKeys.ID.getValue(), _id);
      }
    } catch (Exception e) {
      logger.trace("Exception in getting session list", e);
    }
    return jsonArray;
  }

  /**
   * Getting Status Mapping
   * @param status
   * @return Status Map
   */
  public String getMapStatus(int status){
    // Running, StillRunning and Copying show as "In Progress"; Completed and ErrorAgentDelete as
    // Completed; Stopped as "Stopping"; any other value, including ErrorCopy, as Error.
    if(status == StatusEnum.Running.getValue())
      return "In Progress";
    else if(status == StatusEnum.StillRunning.getValue())
      return "In Progress";
    else if(status == StatusEnum.Completed.getValue() || status == StatusEnum.ErrorAgentDelete.getValue() )
      return StatusEnum.Completed.toString();
    else if(status == StatusEnum.Stopped.getValue())
      return "Stopping";
    else if(status == StatusEnum.Copying.getValue())
      return "In Progress";
    else
      return StatusEnum.Error.toString();
  }

  /**
   *
   * @param memProfInfoDto - memProfDto
   * @return jsonObject - Json Object
   */
  public JSONObject deleteFromDorrerioServer(MemoryProfilerDTO memProfInfoDto){
    if(debugLevel > 0)
      logger.info("Delete from zentrix Server method call. Name{}", memProfInfoDto.getName());
    // The record is deleted first; if that fails, the files are left on disk and the result is
    // FAIL.
    JSONObject jsonObject = new JSONObject();
    StringBuffer outMsg = new StringBuffer();
    try{
      if(!delete(memProfInfoDto.getID(),outMsg)){
        addLogInMongo(LevelEnum.ERROR.getValue(),memProfInfoDto.getModifyBy(),"Error in deleting from Mongo DB", memProfInfoDto.getID(), StatusEnum.Error.getValue(), memProfInfoDto, outMsg);
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
        jsonObject.put(ResultJsonKeys.msg.getValue(), outMsg.toString());
        return jsonObject;
      }
      // SUCCESS depends only on whether the main result file was deleted; otherwise the text
      // gathered in outMsg comes back as WARNING.
      boolean status = deleteSessionFiles(memProfInfoDto,outMsg);
      if(debugLevel > 0)
        logger.info("status{}",status);
      if(status){
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
        jsonObject.put(ResultJsonKeys.msg.getValue(), "Deleted Successfully");
      }else{
        jsonObject.put(ResultJsonKeys.status.getValue(),ResultTypeEnum.WARNING);
        jsonObject.put(ResultJsonKeys.msg.getValue(), outMsg.toString());
      }
      return jsonObject;
    }catch(Exception e){
      // This FAIL result has no msg entry; the error is only added to the record's log.
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
      addLogInMongo(LevelEnum.ERROR.getValue(), memProfInfoDto.getModifyBy(),"Exception occurred in deleting file from Zentrix Server", memProfInfoDto.getID(), StatusEnum.Error.getValue(), memProfInfoDto, outMsg);
      logger.trace(jsonObject.get(ResultJsonKeys.msg.getValue()), e);
      return jsonObject;
    }
  }

  /**
   * This function is used for deleting the files which are previously created when session run
   * @param memProfDto
   * @param errMsg
   * @return boolean flag
   */
  public boolean deleteSessionFiles(MemoryProfilerDTO memProfDto,StringBuffer errMsg){
    // The return value reflects only the main result file; the outcomes of deleting the stack
    // trace and leaks files are kept but not returned.
    boolean deleted = false;
    boolean stackTraceDeleted = false;
    boolean leaksDeleted = false;
    String filePath = "";
    String stackTraceFilePath = "";
    String leaksFilePath = "";
    String fileName = "";
    String TriggerScreentype = memProfDto.getType().toString();
    String stackTraceFileName = "";
    String leaksFile = "";
    String basePath = "";
    try{
      if(TriggerScreentype.equals("MemoryProfiler")){
        // Memory sessions use
        // <work>/logs/TR<tr>/<partition>/server_logs/memory_profiler/<tier>/<server>/<instance>/
        // with files _01 (json result), _02 (properties stack traces) and _03 (json leaks).
        basePath = Config.getWorkPath() + "/logs/TR" + memProfDto.getTr() +"/"+ memProfDto.getPartition() + "/" +"server_logs"+"/"+"memory_profiler"+ "/";
        String dorrerioServerPath = basePath +memProfDto.getTier() +"/"+ memProfDto.getServerN() +"/"+ memProfDto.getInstance() +"/";
        fileName = "MemoryProfiling_01" +"_"+ memProfDto.getName() +  ".json";
        stackTraceFileName = "MemoryProfiling_02" + "_" +  memProfDto.getName() + ".properties";
        leaksFile = "MemoryProfiling_03" + "_" +  memProfDto.getName() + ".json";
        if(debugLevel > 0)
          logger.info("TriggerScreentype {} FilePath {} , stackTraceFilePath {} ",TriggerScreentype ,filePath,stackTraceFilePath);
        filePath = dorrerioServerPath + fileName;
        stackTraceFilePath = dorrerioServerPath + stackTraceFileName;
        if(!leaksFile.equals("")){
          leaksFilePath = dorrerioServerPath + leaksFile;
          if(debugLevel > 0)
            logger.info("Delete from zentrix Server method call. leaksFilePath {}",leaksFilePath);
        }
      }else{
        // Mutex sessions use the mutex_profiler folder and have no leaks file, so leaksFilePath
        // stays empty.
        basePath = Config.getWorkPath() + "/logs/TR" + memProfDto.getTr() +"/"+ memProfDto.getPartition() + "/" +"server_logs"+"/"+"mutex_profiler"+"/";
        String dorrerioServerPath = basePath+memProfDto.getTier() +"/"+ memProfDto.getServerN() +"/"+ memProfDto.getInstance() +"/";
        fileName = "MutexProfiling_01" +"_"+ memProfDto.getName() + ".json";
        stackTraceFileName = "MutexProfiling_02" + "_" + memProfDto.getName() + ".properties";
        filePath = dorrerioServerPath + fileName;
        stackTraceFilePath = dorrerioServerPath + stackTraceFileName;
        if(debugLevel > 0)
          logger.info("TriggerScreentype {} FilePath {} , stackTraceFilePath {} ",TriggerScreentype ,filePath,stackTraceFilePath);

      }
      // Tier, server, instance and name come from the DTO, so a value with ".." segments can point
      // outside basePath; such paths are rejected and nothing is deleted.
      if (!isWithin(basePath, filePath) || !isWithin(basePath, stackTraceFilePath)
          || (!leaksFilePath.isEmpty() && !isWithin(basePath, leaksFilePath))) {
        errMsg.append("Invalid session file path.");
        return deleted;
      }
      File file = new File(filePath);
      boolean fileNotDeleted = false;
      if (file.exists()) {
        deleted = file.delete();
      } else{
        fileNotDeleted = true;
      }
      File stackTraceFile = new File(stackTraceFilePath);
      if (stackTraceFile.exists()) {
          stackTraceDeleted = stackTraceFile.delete();
      } else{
        fileNotDeleted = true;
      }
      // For mutex sessions the empty path gives new File(""), which does not exist, so this branch
      // always flags a missing file. The message only reaches the caller when the main file was
      // not deleted.
      File memLeaksFile = new File(leaksFilePath);
      if (memLeaksFile.exists()) {
        leaksDeleted = memLeaksFile.delete();
      } else{
        fileNotDeleted = true;
      }
      if(fileNotDeleted){
        // Appended once, however many of the files were missing.
        errMsg.append("Session file does not exist.");
      }
    }catch (Exception e) {
      e.printStackTrace();
      errMsg.append(e.getMessage());
      logger.error("Error in deleteSessionFiles method : {}", e);
    }
    return deleted;
  }

  /**
   * Reads the stored session files and collects their content
   * @param fileName
   * @param triggerScreenType
   * @param stackTraceFileName
   * @param leaksFileName
   * @param dorrerioServerPath
   * @return Object
   */
  public Object readSessionResponse(String fileName,String triggerScreenType,String stackTraceFileName,String leaksFileName,String dorrerioServerPath){
    // Returns a map with any of leaks_data, profiler_data, lock_data, blockedLock_data and
    // properties_file, each present only if its file exists and parsed. Entries added before an
    // exception stay in the returned map.
    String filePath = "";
    String propertyfilePath = "";
    String leaksFilePath = "";
    Map<String,Object> finalResList = new HashMap<String,Object>();
    if (debugLevel > 0)
      logger.info("readSessionResponse called File name: {} triggerScreenType: {} stackTraceFileName:{} dorrerioServerPath:{} ",fileName, triggerScreenType, stackTraceFileName, dorrerioServerPath);
    try{
      MutexLockResponseDto mutexLockResponseDto = new MutexLockResponseDto();
      MemoryProfilerResponseDto memoryProfilerResponseDto = new MemoryProfilerResponseDto();
      Map<String, LockMapDto> blockedLockmap = new HashMap<>();
      MemLeaksRespDto memLeaksRespDto = new MemLeaksRespDto();
      Gson gson = new Gson();
      File file = null;
      File stackFile = null;
      File leaksFile = null;
      // The screen type is matched against the enum's string form; anything else is handled as a
      // mutex session.
      if(triggerScreenType.equals(DiagnosticConstants.DiagnosticToolEnum.MemoryProfiler.toString())){
          filePath = dorrerioServerPath+fileName;
          propertyfilePath = dorrerioServerPath+stackTraceFileName;
          if(!leaksFileName.equals(""))
            leaksFilePath = dorrerioServerPath+leaksFileName;
        }else{
        filePath = dorrerioServerPath+fileName;
        propertyfilePath = dorrerioServerPath+stackTraceFileName;
      }
      // Any path escaping dorrerioServerPath yields an empty result map, and no file is read.
      if (!isWithin(dorrerioServerPath, filePath) || !isWithin(dorrerioServerPath, propertyfilePath)
          || (!leaksFilePath.isEmpty() && !isWithin(dorrerioServerPath, leaksFilePath))) {
        logger.error("Invalid session file path in readSessionResponse: {}", fileName);
        return finalResList;
      }
      file = new File(filePath);
      stackFile = new File(propertyfilePath);
      // An empty leaks path gives a File that does not exist, so the leaks step is skipped for
      // mutex sessions.
      leaksFile = new File(leaksFilePath);
      if (leaksFile.exists()){
        try(Reader reader = new FileReader(leaksFilePath)) {
          // Bytes are decoded with the platform default charset; the leaks JSON is parsed without
          // URL decoding.
          String contentFile = new String(Files.readAllBytes(Paths.get(leaksFilePath)));
          memLeaksRespDto = gson.fromJson(contentFile, MemLeaksRespDto.class);
          if(triggerScreenType.equals(DiagnosticConstants.DiagnosticToolEnum.MemoryProfiler.toString()))
            finalResList.put("leaks_data",memLeaksRespDto);
        }
      }
      if(file.exists()){
        try(Reader reader = new FileReader(filePath)) {
          String contentFile = new String(Files.readAllBytes(Paths.get(filePath)));
          // The memory result is URL-decoded before parsing, so '+' becomes a space and %xx
          // sequences are decoded; a malformed % sequence throws and later files are not read.
          String decodeContent = URLDecoder.decode(contentFile, "UTF-8");
          if(triggerScreenType.equals(DiagnosticConstants.DiagnosticToolEnum.MemoryProfiler.toString())){
            memoryProfilerResponseDto = gson.fromJson(decodeContent, MemoryProfilerResponseDto.class);
            JSONArray jsonArray = new JSONArray();
            // The memory result is wrapped in a one-element array under profiler_data.
            jsonArray.add(memoryProfilerResponseDto);
            finalResList.put("profiler_data",jsonArray);
          }
          else {
              // The mutex result is parsed straight from the reader, with no URL decoding.
              mutexLockResponseDto = gson.fromJson(reader, MutexLockResponseDto.class);
            finalResList.put("lock_data",mutexLockResponseDto);
            //To create a map for the blocking threads
            Map<String,LockMapDto> mutexLockFileResp = mutexLockResponseDto.getLockmap();
            for ( Map.Entry mapLock:mutexLockFileResp.entrySet()) {
              String Lockkey = (String) mapLock.getKey();
              LockMapDto lockMapDto = (LockMapDto) mapLock.getValue();
              Map<String,LockMapDto> lockThreadBean = lockMapDto.getThreadbean();
              Long count = 0l;
              Long totalBlockTime = 0l;
              Long totalWaitTime = 0l;

              for ( Map.Entry mapThread:lockThreadBean.entrySet()) {
                String threadkey = (String) mapThread.getKey();
                LockMapDto lockThreadMapDto = (LockMapDto) mapThread.getValue();
                totalBlockTime = lockThreadMapDto.getTotalBlockTime();
                totalWaitTime = lockThreadMapDto.getTotalWaitTime();
                // The running totals start from this lock's figures for the thread.
                count = lockThreadMapDto.getCount();
                Map<String,LockMapDto> threadBeanDto = new HashMap<>();
                // The first time a thread is seen, its parent entry holds just this lock's figures
                // and one child.
                if(!blockedLockmap.containsKey(threadkey)){
                  LockMapDto childLockMap = new LockMapDto();
                    childLockMap.setName(Lockkey);
                    childLockMap.setCount(count);
                    childLockMap.setTotalBlockTime(totalBlockTime);
                    childLockMap.setTotalWaitTime(lockThreadMapDto.getTotalWaitTime());
                    childLockMap.setStacktracebean(lockThreadMapDto.getStacktracebean());
                    threadBeanDto.put(Lockkey,childLockMap);
                  LockMapDto ParentThreadMap = new LockMapDto();
                  ParentThreadMap.setId(threadkey);
                  ParentThreadMap.setCount(lockThreadMapDto.getCount());
                  ParentThreadMap.setTotalBlockTime(lockThreadMapDto.getTotalBlockTime());
                  ParentThreadMap.setTotalWaitTime(lockThreadMapDto.getTotalWaitTime());
                  ParentThreadMap.setThreadbean(threadBeanDto);
                  blockedLockmap.put(threadkey,ParentThreadMap);
                }
                // Every other lock that the same thread appears in adds its figures to the totals,
                // and the parent is replaced with both locks as children. Example: thread T on
                // lock A (count 2, block 10) and lock B (count 3, block 5) ends with count 5 and
                // block 15 whether A or B is processed first. The work grows with the square of
                // the number of lock and thread pairs.
                for ( Map.Entry secMapLock:mutexLockFileResp.entrySet()) {
                  String secLockKey = (String) secMapLock.getKey();
                  LockMapDto secLockMapDto = (LockMapDto) secMapLock.getValue();
                  Map<String,LockMapDto> secThreadBean = secLockMapDto.getThreadbean();
                  for ( Map.Entry secThreadmap:secThreadBean.entrySet()) {
                    String secThreadKey = (String) secThreadmap.getKey();
                    LockMapDto secLockThreadMapDto = (LockMapDto) secThreadmap.getValue();
                    if(threadkey.equals(secThreadKey) && !Lockkey.equals(secLockKey)){
                      totalBlockTime = totalBlockTime + secLockThreadMapDto.getTotalBlockTime();
                      totalWaitTime = totalWaitTime + secLockThreadMapDto.getTotalWaitTime();
                      count = count + secLockThreadMapDto.getCount();
                      LockMapDto childLockMap = new LockMapDto();
                      LockMapDto childLock1Map = new LockMapDto();
                        childLock1Map.setName(Lockkey);
                        childLock1Map.setCount(lockThreadMapDto.getCount());
                        childLock1Map.setTotalBlockTime(lockThreadMapDto.getTotalBlockTime());
                        childLock1Map.setTotalWaitTime(lockThreadMapDto.getTotalWaitTime());
                        childLock1Map.setStacktracebean(lockThreadMapDto.getStacktracebean());
                        threadBeanDto.put(Lockkey,childLock1Map);
                        childLockMap.setName(secLockKey);
                        childLockMap.setCount(secLockThreadMapDto.getCount());
                        childLockMap.setTotalBlockTime(secLockThreadMapDto.getTotalBlockTime());
                        childLockMap.setTotalWaitTime(secLockThreadMapDto.getTotalWaitTime());
                        childLockMap.setStacktracebean(secLockThreadMapDto.getStacktracebean());
                        threadBeanDto.put(secLockKey,childLockMap);
                      LockMapDto ParentThreadMap = new LockMapDto();
                      ParentThreadMap.setId(threadkey);
                      ParentThreadMap.setCount(count);
                      ParentThreadMap.setTotalBlockTime(totalBlockTime);
                      ParentThreadMap.setTotalWaitTime(totalWaitTime);
                      ParentThreadMap.setThreadbean(threadBeanDto);
                      blockedLockmap.put(threadkey,ParentThreadMap);
                    }
                  }
                }
              }
            }
            // Keyed by thread id; a thread seen on only one lock keeps the single-child entry from
            // the first pass.
            finalResList.put("blockedLock_data",blockedLockmap);
          }
        }
      }
      if(stackFile.exists()){
        // The stack trace file is read as key=value lines using the platform default charset and
        // returned as a Properties object.
        try(FileReader propertyfileContent = new FileReader(propertyfilePath)) {
          Properties fileContent = new Properties();
          fileContent.load(propertyfileContent);
          finalResList.put("properties_file",fileContent);
        }
      }
    }catch (Exception e) {
      logger.error("Error in readSessionResponse method : {}", e);
    }
    return finalResList;
  }

  /**
   * Both paths are made absolute and normalized, so ".." segments are resolved by text alone and
   * symbolic links are not followed. startsWith compares whole path parts: with base /w/a,
   * /w/a/x.json is inside, /w/ab/x and /w/a/../b/x are not, and /w/a itself is rejected.
   */
  private static boolean isWithin(String basePath, String filePath) {
    Path base = Paths.get(basePath).toAbsolutePath().normalize();
    Path target = Paths.get(filePath).toAbsolutePath().normalize();
    return target.startsWith(base) && !target.equals(base);
  }
}
