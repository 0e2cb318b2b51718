/*
 * Takes a heap dump of a process on a monitored application server, copies the dump file back into
 * a local logs directory, and keeps one stored record per dump with its status and log entries,
 * using the inherited insert, update, delete and list calls. takeHeapDump checks the request and
 * then starts a background thread. For each requested count, that thread builds the dump command,
 * inserts a Running record and runs the command through AdminServer or an NDC message. It then
 * copies the file back and updates the record. The methods share the inherited tr, ndcIP, ndcPort,
 * gson and debugLevel fields, and the inherited objectId, which is read right after insert as the
 * new record's id. deleteFromDorrerioServer, getList and getMapStatus work on the stored records
 * afterward.
 */
package com.dorrerio.diagnosticTools.services.impl;

import com.dorrerio.cavmon.client.AdminServer;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.DiagnosticToolEnum;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.JFRJsonKeys;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.LevelEnum;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.ResultJson;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.ResultJsonKeys;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.ResultTypeEnum;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.StatusCodeEnum;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.StatusEnum;
import com.dorrerio.diagnosticTools.dto.DiagnosticToolsAdvSettingsDTO;
import com.dorrerio.diagnosticTools.dto.HeapDumpDTO;
import com.dorrerio.diagnosticTools.services.DiagnosticRecordsService;
import com.dorrerio.diagnosticTools.services.DiagnosticToolsUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pac1.Bean.Config;
import pac1.Bean.NDCMessage.NDCConnectionMessage;
import pac1.Bean.NDCMessage.NDCMessageParameters;
import pac1.Bean.PartitionInfoUtils;

public class HeapDumpActions extends DiagnosticRecordsService
{
  /**
   * Gives dump file names a second-resolution stamp with underscores in place of separators,
   * producing names like tier_server_instance_<stamp>.hprof.
   */
  private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");  
  private static final Logger logger = LogManager.getLogger(HeapDumpActions.class);
  
  /**
   * Binds the instance to test run tr and appends "_" + tr to the inherited collection name, so
   * all records this instance reads and writes belong to that test run.
   */
  public HeapDumpActions(int tr, DiagnosticToolEnum diagnosticToolEnum)
  {
    this.tr = tr;
    CAV_DIAGNOSTICS_TOOL_RECORDS =  CAV_DIAGNOSTICS_TOOL_RECORDS + "_" + tr;
    this.diagnosticToolEnum = diagnosticToolEnum;
  }
  
  /**
   * @param heapDumpDTO
   * @param command
   * @param baos
   * @param outMsg
   * @param isForDownload if it is true it will read outputStream (generally for downloading file) else will retrieve the 
   * data in InputStream(will be used just for display data in logs)
   * @return Executes the command on AdminServer and returns true if success
   */
  public boolean executeCommand(HeapDumpDTO heapDumpDTO, String command, ByteArrayOutputStream baos, StringBuffer outMsg, boolean isForDownload)
  {
    try
    {
      Charset charset = StandardCharsets.UTF_8;
      AdminServer adminServer = null;
      // Autoflush wraps the caller's baos, so whatever the command prints can be read from baos
      // once this method returns; text is encoded as UTF-8.
      PrintStream printStream = new PrintStream(baos, true, charset.name());

      // With an app agent, a download runs as an asynchronous outbound command with a 300000 ms
      // (five minute) timeout. The non-download path ignores command and sends its own dump
      // request through NDC.
      if(heapDumpDTO.isAppAgentEnabled())
      {
        if(isForDownload)
        {
          adminServer = new AdminServer(tr, null ,heapDumpDTO.getTier(), heapDumpDTO.getServerip(), heapDumpDTO.getServerN(), AdminServer.OUT_BOUND_MODE, ndcIP, ndcPort, outMsg,true);
          adminServer.setTimeout(300000);
          return adminServer.runAsyncCommand(command, printStream);
        }
        else
        {      
          String result = getDataForAppAgentFromNDC(heapDumpDTO);
          // Any reply containing "Error=" counts as failure; the marker is removed and the rest
          // goes to outMsg, so "Error=timeout" becomes "timeout".
          if(result.contains("Error="))
          {
            outMsg.append(result.replace("Error=", ""));
            return false;
          }
          printStream.print(result);
          return true;
        }	
      }
      else
      {
        // Without an app agent, the command runs synchronously in default bound mode, and
        // runCommand's boolean is the result.
        adminServer = new AdminServer(tr, null , heapDumpDTO.getTier(), heapDumpDTO.getServerip(), heapDumpDTO.getServerN(), AdminServer.DEFAULT_BOUND_MODE, ndcIP, ndcPort, outMsg,true);
        return adminServer.runCommand(command, printStream);
      }
    }
    catch (Exception e)
    {
      // Every exception becomes false with a message in outMsg, so callers only need to check the
      // return value.
      outMsg.append("Error in execute command. " + e.getMessage());
      return false;
    }
  }
  
  /**
   * @param infoDTO
   * @param downloadPath
   * @param outMsg
   * @return Downloads file from application server and returns true if success
   */
  private boolean downloadFileFromCmon(HeapDumpDTO infoDTO, String downloadPath, StringBuffer outMsg)
  {
    try
    {
      AdminServer adminServer = new AdminServer(tr, null,infoDTO.getTier(), infoDTO.getServerip(), infoDTO.getServerN(), AdminServer.DEFAULT_BOUND_MODE, ndcIP, ndcPort, outMsg,true);
      // The remote source is filePath and fileName joined with no separator, so filePath must end
      // with one; the local target adds "/". Any nonzero return code means failure, and this
      // method adds no text for it.
      if (adminServer.downloadFile(infoDTO.getFilePath() + infoDTO.getFileName(), downloadPath +"/"+ infoDTO.getFileName(), true) != 0)
        return false;
      
      return true;
    } 
    catch (Exception ex) 
    {
      outMsg.append(ex.getMessage());
      return false;
    }
  }
  
  /**
   * @param heapDumpDTO
   * @return Download command for CAV agent and appagent
   */
  private String getDownLoadCommand(HeapDumpDTO heapDumpDTO)
  {
    StringBuilder builder = new StringBuilder();
    // The local target directory is
    // logs/TR<tr>/<partition>/server_logs/heap_dumps/<tier>/<server>/<instance>, with no trailing
    // slash here.
    String downloadFilePath = Config.getWorkPath() + "/logs" + "/TR" + heapDumpDTO.getTr() + "/" + heapDumpDTO.getPartition() + "/server_logs/heap_dumps/" + heapDumpDTO.getTier() + "/" + heapDumpDTO.getServerN() + "/" + heapDumpDTO.getInstance();
    // Converts the wait time from minutes to milliseconds in long arithmetic; a wait of 5 gives
    // 300000.
    long waitTime = heapDumpDTO.getWaitTime() * 60L * 1000L;
    if(heapDumpDTO.isAppAgentEnabled())
    {      
      builder.append("download_file_req:FileName=");
      // When compression is on, the last three characters are dropped, so "t_s_i_stamp.gz" is sent
      // as "t_s_i_stamp".
      if(heapDumpDTO.getIsCompressed() == 1)
        builder.append(heapDumpDTO.getFileName().substring(0, heapDumpDTO.getFileName().length() - 3));
      else
        builder.append(heapDumpDTO.getFileName());
      // The request is a list of key=value pairs, each followed by ";". DeleteFile=1 is always
      // sent.
      builder.append(";Tier=")
      .append(heapDumpDTO.getTier())
      .append(";Server=")
      .append(heapDumpDTO.getServerN())
      .append(";Instance=")
      .append(heapDumpDTO.getInstance())
      .append(";TestRun=")
      .append(heapDumpDTO.getTr())
      .append(";FileType=")
      .append(heapDumpDTO.getFilePath())
      .append(";TimeOut=")
      .append(waitTime)
      .append(";CompressMode=")
      .append(heapDumpDTO.getIsCompressed())
      .append(";Path=")
      .append(downloadFilePath)
      .append(";DeleteFile=1")
      .append(";");   
    }
    else
    {
      builder.append(" -G ")
      .append(heapDumpDTO.getFilePath())
      .append(" -f ")
      .append(downloadFilePath + "/" + heapDumpDTO.getFileName())
      .append(" -T ")
      .append(waitTime);
    }    
    return builder.toString();
  }
  
  /**
   * @param heapDumpDTO
   * @return JSONObject, after taking heap dump and copying to dorrerio server
   */
  public JSONObject takeHeapDump(HeapDumpDTO heapDumpDTO)
  {
    JSONObject jsonObject = new JSONObject();
    // A negative count becomes 1. A count of 0 stays 0, so the thread's loop never runs.
    if(heapDumpDTO.getCount() < 0) heapDumpDTO.setCount(1);
    StringBuffer outMsg = new StringBuffer();
    PartitionInfoUtils partitionInfo = new PartitionInfoUtils();
    heapDumpDTO.setType(DiagnosticToolEnum.HeapDump);
    heapDumpDTO.setModifyBy(heapDumpDTO.getUser());
    // A nonzero byte means the alert-manager helper has already filled jsonObject with the reply,
    // so no dump is started.
    Byte b = DiagnosticToolsUtility.checkAndProcessAlertManagerRequest(heapDumpDTO, outMsg, jsonObject);    
    if(!b.equals((byte) 0))
    {
      return jsonObject;  
    }    
    
    
    try 
    {      
      //This is a event which runs in new thread      
      Runnable run = new Runnable() 
      {
        // Each pass decrements count, including passes that fail and continue, so there are
        // exactly totalCount attempts. The DTO's count field serves as the loop counter and is
        // restored after the loop.
        public void run() 
        { 
          JSONObject jsonObject = new JSONObject();//The reply is sent while the dumps are taken: the thread keeps its results in a map of its own
          int totalCount = heapDumpDTO.getCount();
          while(heapDumpDTO.getCount() > 0)
          {
            long startTime = System.currentTimeMillis();
            outMsg.setLength(0);//resetting outMsg as Ideally it is not to be used in between      
            // Clearing the id and logs makes each pass insert a new record, instead of carrying
            // over the previous dump's id and log list.
            heapDumpDTO.setID(null);
            heapDumpDTO.setLogs(new ArrayList<>());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The partition is looked up on every pass; a null result keeps the partition from the
            // previous pass.
            String partition = partitionInfo.getCurrentPartitionNameByTestRunNumber(heapDumpDTO.getTr());
            
            if(partition != null)
              heapDumpDTO.setPartition(Long.parseLong(partition));          
            
            // Must run before the compression step below, because it sets filePath and a .hprof or
            // .heapsnapshot name, which compression then replaces with a .gz name.
            String command = getHeapDumpCommand(heapDumpDTO);
            
            heapDumpDTO.setStartTS(System.currentTimeMillis());
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            
            if(heapDumpDTO.getIsCompressed() == 1)            
              heapDumpDTO.setFileName(heapDumpDTO.getTier() + "_" + heapDumpDTO.getServerN() + "_" + heapDumpDTO.getInstance() + "_" + sdf.format(timestamp) + ".gz");          
            
            // The record is stored as Running, which getMapStatus shows as "In Progress" until the
            // final update.
            heapDumpDTO.setStatus(StatusEnum.Running.getValue());
            
            //Inserting data in MongoDB
            if(!insert(gson.toJson(heapDumpDTO), outMsg))
            {
              jsonObject.put(ResultJson.details.getValue(), outMsg.toString());
              logger.error("Error in inserting data to Mongo DB");
              heapDumpDTO.setCount(heapDumpDTO.getCount() - 1);
              continue;
            }
            
            heapDumpDTO.setID(objectId);

            //Executing the command
            addLogInMongo(LevelEnum.INFO.getValue(), heapDumpDTO.getModifyBy(), "Starting Heap Dump...",  heapDumpDTO.getID(), -1, heapDumpDTO, outMsg);
            
            // If the dump command fails, the record gets status ErrorCopy and the copy step is
            // skipped; the pass still counts toward the total.
            if(!executeCommand(heapDumpDTO, command, baos, outMsg, false))
            { 
              StringBuffer buffer = new StringBuffer();
              String commandOutput = new String(baos.toByteArray());
              buffer.append("Error in starting heap dump ").append("\n").append(commandOutput).append(outMsg);
              
              jsonObject.put(ResultJson.code.getValue(), StatusCodeEnum.FAIL.getValue());
              jsonObject.put(ResultJson.details.getValue(), buffer.toString());
              
              logger.error("Error in taking heap dump : {}", jsonObject.get(ResultJsonKeys.msg.getValue()));        
              addLogInMongo(LevelEnum.ERROR.getValue(), heapDumpDTO.getModifyBy(), buffer.toString(),  heapDumpDTO.getID(), StatusEnum.ErrorCopy.getValue(), heapDumpDTO, outMsg);            
              heapDumpDTO.setCount(heapDumpDTO.getCount() - 1);
              continue;
            }
            
            outMsg.setLength(0);//If it was not error which will request to append in errMsg
            
            //Copying file from application server to dorrerio server
            copyFromAgentToDorrerioServer(heapDumpDTO, outMsg);

            // The copy step reports failure only by appending to outMsg, so an empty buffer means
            // the file arrived.
            if(outMsg.length() == 0)
            {              
              addLogInMongo(LevelEnum.INFO.getValue(), heapDumpDTO.getModifyBy(), "Dump file copied successfully on dorrerio server path.", heapDumpDTO.getID(), StatusEnum.Completed.getValue(), heapDumpDTO, outMsg);
              // Must match the directory built in copyFromAgentToDorrerioServer, because the size
              // is read from the copied local file.
              String downloadFilePath = Config.getWorkPath() + "/logs" + "/TR" + heapDumpDTO.getTr() + "/" + heapDumpDTO.getPartition() + "/server_logs/heap_dumps/" + heapDumpDTO.getTier() + "/" + heapDumpDTO.getServerN() + "/" + heapDumpDTO.getInstance() + "/";
              File file = new File(downloadFilePath + heapDumpDTO.getFileName());
              heapDumpDTO.setFileSize(file.length());
              // successCount is what the alert-manager callback below reports.
              heapDumpDTO.increaseSuccessCount();
            }
            else
            {
              addLogInMongo(LevelEnum.ERROR.getValue(), heapDumpDTO.getModifyBy(), "Error in copying dump file on dorrerio server path.", heapDumpDTO.getID(), StatusEnum.ErrorCopy.getValue(), heapDumpDTO, outMsg);
            }
            
            // Persists the final status, file size and accumulated logs for this dump.
            if(!update(gson.toJson(heapDumpDTO), heapDumpDTO.getID(), outMsg))
            {
              jsonObject.clear();
              jsonObject.put(ResultJson.details.getValue(), outMsg.toString());
            }
           
            // interval is in milliseconds and is measured from the start of the pass. With an
            // interval of 60000 and a pass that took 20000, the thread sleeps 40000; a pass longer
            // than the interval starts the next one at once.
            long diffTime = System.currentTimeMillis() - startTime;
            if(heapDumpDTO.getInterval() > 0 && diffTime < heapDumpDTO.getInterval()){
              try {
                Thread.sleep(heapDumpDTO.getInterval() - diffTime);
              } catch (InterruptedException e) {
                // An interrupt ends the thread, so the remaining dumps and the alert callback do
                // not run.
                throw new RuntimeException(e);
              }
            }            
            heapDumpDTO.setCount(heapDumpDTO.getCount() - 1);
          }
          // Restored so the record and the callback see the total number requested, not 0.
          heapDumpDTO.setCount(totalCount);
          
          // Only alert-triggered requests get a callback, which reports successes against the
          // requested count.
          if(DiagnosticConstants.TriggeredBy.ALERT_MANAGER.getValue().equals(heapDumpDTO.getTriggeredBy()))
          {
            DiagnosticToolsUtility.setDataForCallbackToAlert(heapDumpDTO.getAlertId(), heapDumpDTO.getSuccessCount(), heapDumpDTO.getCount(), heapDumpDTO.getUrl(), heapDumpDTO.getType());
          }
        }
      };

      //Creating Thread
      Thread t = new Thread(run);

      //Starting Thread
      t.start();
      
      // This reply is sent as soon as the thread starts: SUCCESS means the dumps were started, not
      // that they are finished.
      jsonObject.put(ResultJson.code.getValue(), StatusCodeEnum.SUCCESS.getValue());
      jsonObject.put(ResultJson.details.getValue(), "Taking heap dump on server " + heapDumpDTO.getServerN());
      return jsonObject;
    }
    catch (Exception e) //Printing exception
    {      
      e.printStackTrace();
      jsonObject.put(ResultJson.details.getValue(), "Error in taking heap dump due to " + e);
      jsonObject.put(ResultJson.code.getValue(), StatusCodeEnum.FAIL.getValue());
      logger.error("Error in taking heap dump. Error message: {}", e.getMessage());
      return jsonObject;
    }
  }
  
  /**
   * @param heapDumpDTO
   * @param errMsg
   * Copy file from Application Server to Dorrerio Server
   */  
  private void copyFromAgentToDorrerioServer(HeapDumpDTO heapDumpDTO, StringBuffer errMsg)
  {   
    if(debugLevel > 0) logger.info("Copy from Agent to Dorrerio Server method call : {}", heapDumpDTO);
    // Has a trailing slash, so fileName can be appended directly; takeHeapDump builds the same
    // path to read the file size.
    String downloadFilePath = Config.getWorkPath() + "/logs" + "/TR" + heapDumpDTO.getTr() + "/" + heapDumpDTO.getPartition()  + "/server_logs/heap_dumps/" + heapDumpDTO.getTier() + "/" + heapDumpDTO.getServerN() + "/" + heapDumpDTO.getInstance() + "/";    
    try
    {
      logger.info("Creating directory at: {}", downloadFilePath);
      //creating directory at the local
      StringBuffer outMsg = new StringBuffer();
      File file = new File(downloadFilePath);
      if (!file.isDirectory()) 
      {
        if (!file.mkdirs())
        {
          errMsg.append("Error in creating Dorrerio Server Path  " + downloadFilePath);
          addLogInMongo(LevelEnum.ERROR.getValue(), heapDumpDTO.getModifyBy(), "Error in creating Dorrerio Server Path  "+ downloadFilePath, heapDumpDTO.getID(), StatusEnum.ErrorCopy.getValue(), heapDumpDTO, outMsg);
          return;
        }// not able to create
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The path is stored before the download so that the update at the end saves it with the
      // record.
      heapDumpDTO.setDorrerioServerPath(downloadFilePath);
      // Without an app agent, the file is pulled directly by AdminServer. With one, a download
      // command built by getDownLoadCommand is sent instead.
      if(!heapDumpDTO.isAppAgentEnabled())
      {
        //Downloading file from application server to dorrerio server
        if(!downloadFileFromCmon(heapDumpDTO, downloadFilePath, outMsg))
        {
          StringBuffer buffer = new StringBuffer();
          buffer.append("Error in copying heap dump due to: \n").append(outMsg);
          errMsg.append(buffer);

          //Adding log of error in Mongo
          addLogInMongo(LevelEnum.ERROR.getValue(), heapDumpDTO.getModifyBy(), buffer.toString(), heapDumpDTO.getID(), StatusEnum.ErrorCopy.getValue(), heapDumpDTO, outMsg);
          return;
        }
      }
      else
      {
        //Downloading file from application server to dorrerio server
        if(!executeCommand(heapDumpDTO, getDownLoadCommand(heapDumpDTO), baos, outMsg, true))
        {          
          StringBuffer buffer = new StringBuffer();
          String commandOutput = new String(baos.toByteArray());
          
          buffer.append("Error in copying heap dump due to: \n").append(commandOutput).append(outMsg);
          errMsg.append(buffer);
          //Adding log of error in Mongo
          addLogInMongo(LevelEnum.ERROR.getValue(), heapDumpDTO.getModifyBy(), buffer.toString(), heapDumpDTO.getID(), StatusEnum.ErrorCopy.getValue(), heapDumpDTO, outMsg);
          return;
        }
        // Clears helper output from a successful download so that the record update below starts
        // with an empty buffer.
        outMsg.setLength(0);
      }
      
      if(debugLevel > 0)
      {
        String commandOutput = new String(baos.toByteArray());
        logger.info("Copy done on Dorrerio Server path " + commandOutput);
      }
      
      // Persists dorrerioServerPath and the other fields set during the copy.
      update(gson.toJson(heapDumpDTO),  heapDumpDTO.getID(), outMsg);
    }
    catch (Exception se)
    {
      // An exception leaves errMsg non-empty, and takeHeapDump then logs the copy as failed.
      errMsg.append(se.getMessage());
      logger.error("Exception in copying heap dump file: {}", se.getMessage(), se);
    }
  }
  
  /**
   * @param heapDumpDTO
   * @return JSONObject, after deleting file form dorrerio server as well as its record
   */
  public JSONObject deleteFromDorrerioServer(HeapDumpDTO heapDumpDTO)
  {
    JSONObject jsonObject = new JSONObject();
    String downloadFilePath = heapDumpDTO.getDorrerioServerPath() + heapDumpDTO.getFileName();
    StringBuffer outMsg = new StringBuffer();
    StringBuilder message = new StringBuilder();
    try
    {
      // Every failure adds to count, and a FAIL status is written each time, so a later failure's
      // message replaces an earlier one in msg.
      int count = 0;//Counting number of time error is occurred
      if(downloadFilePath!= null && !downloadFilePath.equals(""))
      {
        File downloadFile = new File(downloadFilePath);       
        // Checks the path before anything is deleted, so only a file inside the work path's logs
        // directory can be removed.
        if(!isUnderLogsDir(downloadFile)) //Checking that the path lies within the logs directory
        {
          count++;
          message.append("Invalid file path '" + downloadFilePath + "'");
          jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);        
          jsonObject.put(ResultJsonKeys.msg.getValue(), message.toString());
        }
        else if(!downloadFile.exists()) //Checking if file exist on the path
        {
          count++;
          message.append("File '" + downloadFilePath + "' does not exist");
          jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);        
          jsonObject.put(ResultJsonKeys.msg.getValue(), message.toString());
        }
        else
        {    
          if(!downloadFile.delete()) //Deleting file from its path
          {
            count++;
            message.append("Error in deleting file '" + downloadFilePath + "'");
            jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);        
            jsonObject.put(ResultJsonKeys.msg.getValue(), message.toString());
          }
        }
      }
      
      // The record is deleted whatever happened to the file, so a missing or rejected file still
      // removes its record.
      if(!delete(heapDumpDTO.getID(), outMsg)) //Deleting the record
      {
        count++;
        message.append(outMsg.toString());
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);        
        jsonObject.put(ResultJsonKeys.msg.getValue(), message.toString());
      }
      
      // Success is reported only when neither the file step nor the record deletion failed.
      if(count == 0)//Means no error was there
      {
        jsonObject.clear();
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);//Return response success
        jsonObject.put(ResultJsonKeys.msg.getValue(), "Deleted successfully.");
      }
    }
    catch (Exception e)
    {
      // Any exception is reported as FAIL, with the exception message in msg.
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);        
      jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in deleting file '" + e.getMessage() );
      logger.trace(jsonObject.get(ResultJsonKeys.msg.getValue()), e); 
    }
    return jsonObject;
  }
  
  /**
   * Canonical paths resolve ".." and symbolic links, so logs/../x ends up outside logs and is
   * rejected. Path.startsWith compares whole name elements, so a sibling such as logsX does not
   * match logs. The logs directory itself is also rejected.
   */
  private static boolean isUnderLogsDir(File file) throws IOException
  {
    File baseDir = new File(Config.getWorkPath() + "/logs").getCanonicalFile();
    File target = file.getCanonicalFile();
    return target.toPath().startsWith(baseDir.toPath()) && !target.equals(baseDir);
  }
  
  /**
   * @param heapDumpDto
   * @return Command of heap dump for CAV agent and Appagent
   */
  private String getHeapDumpCommand(HeapDumpDTO heapDumpDto)
  {
    try
    {
      StringBuilder builder = new StringBuilder();
      
      // The machine type picks the Windows temp path or the other temp path from the advanced
      // settings; either becomes the remote directory for the dump.
      if(heapDumpDto.getMachineType().equalsIgnoreCase("Windows")){
        heapDumpDto.setFilePath(DiagnosticToolsAdvsettings.advSettingsDTO.getGlobal().getWinTempPath());
      }else{
        heapDumpDto.setFilePath(DiagnosticToolsAdvsettings.advSettingsDTO.getGlobal().getTempPath());
      }
      
      builder.append("nsi_get_java_heap_dump");
      
        // Produces a command such as "nsi_get_java_heap_dump -p 1234 -u <user> -w 5 -l
        // <tempPath><fileName>".
        builder.append(" -p " + heapDumpDto.getPid() + " -u " + heapDumpDto.getUser() + " -w " + heapDumpDto.getWaitTime());
        
      String fileName = "";
      Timestamp timestamp = new Timestamp(System.currentTimeMillis());      
      // A NodeJs agent gets a .heapsnapshot name; every other agent type gets .hprof.
      if(heapDumpDto.getAgentType().equalsIgnoreCase("NodeJs"))
      {
          fileName = heapDumpDto.getTier() + "_" + heapDumpDto.getServerN() + "_" + heapDumpDto.getInstance() + "_" + sdf.format(timestamp) + ".heapsnapshot";
      }
      else
      {
          fileName = heapDumpDto.getTier() + "_" + heapDumpDto.getServerN() + "_" + heapDumpDto.getInstance() + "_" + sdf.format(timestamp) + ".hprof";
      } 
      
      heapDumpDto.setFileName(fileName);
      
      // The temp path and file name are joined with no separator, so the configured temp path must
      // end with one.
      builder.append(" -l ")
             .append(heapDumpDto.getFilePath()+fileName);
      
      logger.info("Copy done on Dorrerio Server path " + heapDumpDto.getFilePath());
      return builder.toString();
    }
    catch (Exception e)
    {
      logger.error("Exception in creating command arguments ", e);
      return null;
    }
  }
 
  /**
   * @param errMsg
   * @return List of heap dumps from mongoDB
   */
  public JSONArray getList(StringBuffer errMsg)
  {
    JSONArray jsonArray = new JSONArray();
    try
    {      
      // A null list from the store is returned as it is, so callers must handle null as well as an
      // empty array.
      jsonArray = list(errMsg);
      
      if(jsonArray == null)
      {
        return jsonArray;
      }    
      
      for(int i =0 ;i < jsonArray.size() ;i++)
      {
        JSONObject jsonObject = (JSONObject)jsonArray.get(i);
        String _id = getOID(jsonObject);
        int status = StatusEnum.Error.getValue();      
        try
        {
          // Stored numbers come back as Long. A missing or non-Long status keeps the Error
          // default.
          if (jsonObject.get(JFRJsonKeys.status.getValue()) != null)
            status = ((Long) jsonObject.get(JFRJsonKeys.status.getValue())).intValue();
        }
        catch (Exception ex)
        {
          logger.trace("Getting Unknown Status for Object {} Error = ", jsonObject, ex);
        }

        // Adds a display status and a plain id to each record, in place inside the returned array.
        jsonObject.put(JFRJsonKeys.mStatus.getValue(), getMapStatus(status));// mapping status from int value to string
        jsonObject.put(JFRJsonKeys.ID.getValue(), _id);
      }
    }
    catch(Exception e)
    {
      logger.trace("Exception in reading" , e);
    }
    return jsonArray;
  }
  
  /**
   * @param status
   * @return Equivalent status message for particular status
   */
  public String getMapStatus(int status)
  {    
    // Running, StillRunning and Copying all show as "In Progress". ErrorAgentDelete shows as
    // Completed, because the dump itself was finished. Every unknown code shows as Error.
    if(status == StatusEnum.Running.getValue()) return "In Progress";
    else if(status == StatusEnum.StillRunning.getValue()) return "In Progress";
    else if(status ==  StatusEnum.Completed.getValue() || status == StatusEnum.ErrorAgentDelete.getValue()) return StatusEnum.Completed.toString();
    else if(status == StatusEnum.Stopped.getValue()) return "Stopping";
    else if(status == StatusEnum.Copying.getValue()) return "In Progress";
    else return StatusEnum.Error.toString();    
  }
  
  /**
   * Sends the app agent a run_async_command_req asking it to run nsi_get_java_heap_dump with the
   * same flags as getHeapDumpCommand. It uses the DTO's current fileName, which is the .gz name
   * when compression is on. The reply text is returned as it is, and executeCommand treats a reply
   * containing "Error=" as a failure.
   */
  public String getDataForAppAgentFromNDC(HeapDumpDTO heapDumpInfoDto)
  {
    HashMap<String,String> customHeaderList = new HashMap<String, String>();
    StringBuilder args = new StringBuilder();
    DiagnosticToolsAdvSettingsDTO advSettingDTO = DiagnosticToolsAdvsettings.advSettingsDTO;
    args .append(" -p " + heapDumpInfoDto.getPid() + " -u " + heapDumpInfoDto.getUser() + " -w " + heapDumpInfoDto.getWaitTime() + " -l " + heapDumpInfoDto.getFilePath()+heapDumpInfoDto.getFileName());
    customHeaderList.put("Command","nsi_get_java_heap_dump");
    customHeaderList.put("FileName",heapDumpInfoDto.getFilePath()+heapDumpInfoDto.getFileName());
    customHeaderList.put("Arguments",args.toString());
    customHeaderList.put("ExecuteForceFully","0");
    customHeaderList.put("TestRun",Integer.toString(heapDumpInfoDto.getTr()));
    customHeaderList.put("PartitionIdx",Long.toString(heapDumpInfoDto.getPartition()));
    // The free heap percentage comes from the heap dump advanced settings and is sent with the
    // request.
    customHeaderList.put("freeHeapPerc",Integer.toString(advSettingDTO.getHeapDump().getFreeHeap()));
        
    NDCMessageParameters ndcMsgParam = new NDCMessageParameters();
    
    ndcMsgParam.setTierName(heapDumpInfoDto.getTier());
    ndcMsgParam.setServerName(heapDumpInfoDto.getServerN());
    ndcMsgParam.setInstanceName(heapDumpInfoDto.getInstance());
    ndcMsgParam.setVersion("2.0");
    ndcMsgParam.setConnection("new");
    ndcMsgParam.setNdMsgName("run_async_command_req");
    ndcMsgParam.setBodyContentType("json");
    // The NDC reply can take up to 3600000 ms (one hour), far longer than the five-minute download
    // timeout.
    ndcMsgParam.setTimeOut(3600000L);
    ndcMsgParam.setCustomHeaderList(customHeaderList);    
      
    NDCConnectionMessage ndcMsgConObj = new NDCConnectionMessage();
    return ndcMsgConObj.getDataFromNDC(ndcMsgParam,true);
  }
  
  /**
   * @param level
   * @param user
   * @param msg
   * @param id
   * @param statusEnum
   * @param hdInfoDto
   * @param errMsg
   * @return hdInfoDto after adding log data
   */
  public HeapDumpDTO addLogInMongo(int level, String user, String msg, String id, int statusEnum, HeapDumpDTO hdInfoDto, StringBuffer errMsg)
  {
    try
    {    
      logger.info("Id {}, level {}, user {}, status {} and \n message {}", id, level, user, statusEnum, msg);      
      // With no DTO, the record is loaded by id. If none is found, null is returned and nothing is
      // logged to the store.
      if (hdInfoDto == null)
      {

        JSONObject jsonObject = getRecordById(id, errMsg);
        
        if (jsonObject == null)
        {         
          return hdInfoDto;
        }
        logger.info("Get Object by Id {} and \n Object  {} and \n message {}", id, jsonObject, errMsg);        
        hdInfoDto = gson.fromJson(jsonObject.toString(), HeapDumpDTO.class);
        hdInfoDto.setID(id);
      }     

      // A status of -1 leaves the current status unchanged and only appends the log line.
      if(statusEnum != -1) hdInfoDto.setStatus(statusEnum);
      hdInfoDto.addLogs(level, user, msg);      
      // The whole DTO is written back, so its log list builds up in memory and every call saves
      // all earlier entries.
      boolean flag = update(gson.toJson(hdInfoDto), hdInfoDto.getID(), errMsg);
      if (!flag)
      {
        logger.error("Error in adding log in mongo {}. Error message: {}", hdInfoDto, errMsg);        
      }
    }
    catch (Exception ex)
    {
      // Exceptions are only trace-logged; the DTO is still returned, with any log line already
      // added.
      logger.trace("Error in adding log in mongo {}. Error message: {}", hdInfoDto, errMsg);
    }
    return hdInfoDto;
  }
}
