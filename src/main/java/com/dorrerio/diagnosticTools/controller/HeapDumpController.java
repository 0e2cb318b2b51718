/*
 * Serves REST calls under /heapDump to take, list, delete, analyze and upload heap dumps, handing
 * each one to HeapDumpActions or HeapDumpAnalyzer bound to the request's master TR or TR value.
 * Analysis runs on a background thread: a static ReentrantLock and the static analysisHDDTO allow
 * one analysis at a time and name the running one to callers who are refused. analyzedFiles
 * remembers finished report folders so that a repeated Analyze returns the report path. Failures
 * are kept in a .error file beside the dump, and the next Analyze call reads that file first. The
 * list call also stores a master TR once in the masterInfo collection, under a class-wide lock and
 * a static flag.
 */
package com.dorrerio.diagnosticTools.controller;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;
import com.dorrerio.diagnosticTools.dto.HeapDumpDTO;
import com.dorrerio.diagnosticTools.services.DiagnosticRecordsService;
import com.dorrerio.diagnosticTools.services.HeapDumpAnalyzer;
import com.dorrerio.diagnosticTools.services.impl.DiagnosticToolsAdvsettings;
import com.dorrerio.diagnosticTools.services.impl.HeapDumpActions;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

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

import pac1.Bean.CommonFileUpload;
import pac1.Bean.Compress;
import pac1.Bean.Config;
import pac1.Bean.DCInfoDTO;

@Path("/heapDump")
public class HeapDumpController
{
  @Context
  private UriInfo info;
  private static final Logger logger = LogManager.getLogger(HeapDumpAnalyzer.class);

  /**
   * Held by the analysis thread for the whole analysis; heapAnalyzer checks isLocked to refuse a
   * second analysis while one runs.
   */
  private static final ReentrantLock heapAnalysisLock = new ReentrantLock();
  /**
   * Request of the analysis in progress, set by the analysis thread after it takes the lock and
   * cleared in its finally block before unlocking; null when idle.
   */
  private static HeapDumpDTO analysisHDDTO = null;
  /**
   * Report folders (dump folder plus file name without .hprof or .hprof.gz) whose analysis has
   * finished, kept for the life of the class; a concurrent set because the analysis thread adds
   * while request threads read.
   */
  private static final Set<String> analyzedFiles = ConcurrentHashMap.newKeySet();

  /*
  * This api is used to take heap dump
  * @param heapDumpDTO HeapDumpDTO object contains the taken heap dump information of agent
  * @param protocol Value of agent protocol.
  * @param tomcatIP Value of agent IP.
  * @param tomcatPort Value of agent port.
  *@return JSONObject which contains the status of Take HeapDump.
  */
  @POST
  @Path("/take")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public JSONObject takeHeapDump(HeapDumpDTO heapDumpDTO, @QueryParam("protocol") String protocol, @QueryParam("tomcatIP") String tomcatIP, @QueryParam("tomcatPort") String tomcatPort, @QueryParam("clusterNodeName") String nodeName)
  {
    // When the alert manager raised the request, the master TR comes from DCInfoDTO rather than
    // from the request body.
    if(DiagnosticConstants.TriggeredBy.ALERT_MANAGER.getValue().equals(heapDumpDTO.getTriggeredBy()))
      heapDumpDTO.setMasterTR(Integer.valueOf(DCInfoDTO.getInstance().getMasterTr()));

    HeapDumpActions heapDumpActions = new HeapDumpActions(heapDumpDTO.getMasterTR(), DiagnosticConstants.DiagnosticToolEnum.HeapDump);
    //Use the agent connection details passed in the query when a port is given and is a number
    if(tomcatPort != null && !tomcatPort.equals("0"))
    {
      try
      {
        // Parsing comes before any setter, so an unparseable port leaves protocol, IP, node and
        // port in the DTO exactly as received; a missing port or "0" also keeps them.
        int port = Integer.parseInt(tomcatPort);
        heapDumpDTO.setProtocol(protocol);
        heapDumpDTO.setTomcatIP(tomcatIP);
        heapDumpDTO.setNodeName(nodeName);
        heapDumpDTO.setTomcatPort(port);
      } catch (NumberFormatException e)
      {
        logger.error("Invalid tomcatPort {} in the query: {}", tomcatPort, e);
      }
    }

    JSONObject resultJson = new JSONObject();
    // The status value is whatever takeHeapDump returns, wrapped under the status key.
    resultJson.put(DiagnosticConstants.ResultJsonKeys.status.getValue(), heapDumpActions.takeHeapDump(heapDumpDTO));
    return resultJson;
  }

  /**
   * Set once the master TR has been stored in masterInfo; it is read and written only inside the
   * class-wide lock in getHeapDumpList, and JfrController keeps its own flag.
   */
  static boolean isMasterTRcollected = false;
  /*
   * This api is used to get list of taken heap dumps.
   * @param heapDumpDTO HeapDumpDTO object contains the taken heap dump information of agent
   * @return JSONArray contains a list of taken heap dumps
  */
 @POST
 @Path("/list")
 @Produces(MediaType.APPLICATION_JSON)
 @Consumes(MediaType.APPLICATION_JSON)
 public JSONArray getHeapDumpList(HeapDumpDTO heapDumpDTO)
 {
   StringBuffer errMsg = new StringBuffer();
   //Store the master tr in "masterInfo" collection once
   synchronized (HeapDumpController.class)
   {
     // Only a request carrying no master TR (0) triggers the store, and it stores its own TR as
     // the master value.
     if (heapDumpDTO.getMasterTR() == 0 && !isMasterTRcollected)
     {
       JSONObject jsonObject = new JSONObject();
       jsonObject.put("masterTr", heapDumpDTO.getTr());

       CrudRepository crudRepository = DBManagerFactory.getDBManagerInstance().getRepository();

       JSONArray jsonArray = crudRepository.find("masterInfo", null);
       // Inserts when masterInfo has no record or find answered with an error object (msg present,
       // status false); otherwise it updates the first record by its OID. An update sets the flag
       // whatever it answers, but an insert sets it only if the answer has msg and status true, so
       // a failed insert is tried again on the next list call.
       if (jsonArray.isEmpty() || ((JSONObject) jsonArray.get(0)).get("msg") != null && !(boolean) ((JSONObject) jsonArray.get(0)).get("status"))
       {
         jsonObject = crudRepository.insert("masterInfo", jsonObject.toString(), null);
         if (jsonObject.get("msg") != null && (boolean)jsonObject.get("status"))
         {
           isMasterTRcollected = true;
         }
       }
       else
       {
         jsonObject = crudRepository.update("masterInfo", DiagnosticRecordsService.getOID((JSONObject)jsonArray.get(0)), jsonObject.toString(), null);
         isMasterTRcollected = true;
       }
     }
   }

   // The list is fetched with the request's TR, not the master TR that take and delete use.
   HeapDumpActions heapDumpActions = new HeapDumpActions(heapDumpDTO.getTr(), DiagnosticConstants.DiagnosticToolEnum.HeapDump);
    JSONArray jsonArray = heapDumpActions.getList(errMsg);
    // A null list becomes an empty array so the client always gets an array; the text gathered in
    // errMsg is not returned.
    if(jsonArray == null)
      return new JSONArray();

    return jsonArray;
 }

  /*
   * This api is used to delete the added heap dump.
   * @param heapDumpDTO HeapDumpDTO object contains the taken heap dump information of agent
   * @return JSONObject contains deletion status.
  */
  @POST
  @Path("/delete")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public JSONObject delete(HeapDumpDTO heapDumpDTO)
  {
    // Deletion is bound to the master TR, and the answer of deleteFromDorrerioServer is returned
    // unchanged.
    HeapDumpActions heapDumpActions = new HeapDumpActions(heapDumpDTO.getMasterTR(), DiagnosticConstants.DiagnosticToolEnum.HeapDump);
    return heapDumpActions.deleteFromDorrerioServer(heapDumpDTO);
  }

  /*
   * This api is used to analyze taken heap dump
   * @param heapDumpDTO HeapDumpDTO object contains the taken heap dump information of agent
   * @return String Json Data contains Path of analyzed report, an error message, or the message that analysis has started.
  */
  @Compress
  @POST
  @Path("analyze")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public String heapAnalyzer(HeapDumpDTO heapDumpDTO)
  {
    //A backend dump lies in the temp path the dumps are taken to and is analyzed in the heapDump folder; any other lies under the logs and is analyzed there
    //Its name keeps the link, the report folder and the .error file in the folder it is analyzed in
    boolean fromBackend = heapDumpDTO.isBackend() && heapDumpDTO.getFilePath().indexOf("/logs/") == -1;
    // E.g. a backend dump with file path /tmp/dumps/ and name app.hprof gives dumpPath
    // /tmp/dumps/app.hprof and is analyzed in <work>/logs/heapDump; a dump in /work/logs/x is
    // analyzed in /work/logs/x itself.
    String dumpFolder = fromBackend ? Config.getWorkPath() + "/logs/heapDump" : heapDumpDTO.getFilePath();
    String dumpPath = heapDumpDTO.getFilePath() + (fromBackend ? "" : "/") + heapDumpDTO.getFileName();
    String dumpRoot = fromBackend ? DiagnosticToolsAdvsettings.advSettingsDTO.getGlobal().getTempPath() : Config.getWorkPath() + "/logs";
    // Rejects the request unless the normalized dump path lies under its root (the configured temp
    // path for backend dumps, <work>/logs otherwise) and the file name, joined to the analysis
    // folder, stays inside it; a name of ../x normalizes to the folder's parent and fails.
    if(!Paths.get(dumpPath).toAbsolutePath().normalize().startsWith(Paths.get(dumpRoot).toAbsolutePath().normalize())
        || !Paths.get(dumpFolder, heapDumpDTO.getFileName()).toAbsolutePath().normalize().startsWith(Paths.get(dumpFolder).toAbsolutePath().normalize()))
    {
      Map map = new HashMap<>();
      map.put("error", "Invalid file path '" + dumpPath + "'");
      map.put("status",false);
      Gson gson = new Gson();
      return gson.toJson(map);
    }
     // A non-empty .error file from an earlier analysis is returned as the error, so a failed dump
     // keeps reporting that failure while the file exists; an empty or unreadable file lets the
     // request go on.
     File file = new File(dumpFolder + "/" + heapDumpDTO.getFileName()+ ".error");
    if(file.exists()){
      StringBuilder strLine = new StringBuilder();
      try {
        List<String> lines = Files.readAllLines(Paths.get(file.getAbsolutePath()));
        for (String line : lines) {
          strLine.append(line).append("\n");
        }
      }catch (IOException e){
        logger.error("Exception in reading file {} ",file.getAbsolutePath(),e);
      }
      if (strLine.length() > 0) {
        Map map = new HashMap<>();
        map.put("error",strLine);
        map.put("status",false);
        Gson gson = new Gson();
        return gson.toJson(map);
      }
    }

    // Report folder name, e.g. app.hprof.gz in /work/logs/heapDump gives /work/logs/heapDump/app.
    String folderPath = dumpFolder + "/" + heapDumpDTO.getFileName().replaceAll("\\.hprof(\\.gz)?$", "");
    if(analyzedFiles.contains(folderPath)) {
      Map<String, Object> map = new HashMap<>();
      // The client gets the folder relative to the web root, e.g. /work/logs/heapDump/app becomes
      // ../logs/heapDump/app.
      map.put("path", ".." + folderPath.substring(folderPath.indexOf("/logs/")) + "");
      map.put("status",true);
      Gson gson = new Gson();
      return gson.toJson(map);
    }
    // The static field is read once, so the null check and the message use the same request even
    // if the analysis thread clears the field in between.
    HeapDumpDTO runningHDDTO = analysisHDDTO;
    if(heapAnalysisLock.isLocked() && runningHDDTO != null)
    {
      Map map = new HashMap<>();
      map.put("error", "Analyze already started for  for Tier " + runningHDDTO.getTier() +
          ", Server " + runningHDDTO.getServerN() +
          ", Instance " + runningHDDTO.getInstance() +
          " added at " + runningHDDTO.getStartTS() + ". Please try after some time...");
      map.put("status",false);
      Gson gson = new Gson();
      return gson.toJson(map);
    }

    // The lock is taken inside the new thread, so this request returns at once, and the client
    // learns the outcome by calling Analyze again.
    Thread analysisThread = new Thread(() ->
    {
      heapAnalysisLock.lock();

      String result = "";
      try
      {
        String fileName = heapDumpDTO.getFileName();
        String filePath = heapDumpDTO.getFilePath();
        String theme = heapDumpDTO.getTheme();
        String phdargs = heapDumpDTO.getPhdargs();

        analysisHDDTO = heapDumpDTO;
        HeapDumpAnalyzer heapDumpAnalyzer = new HeapDumpAnalyzer();

        // copyHeapFileFromBackend answers with the path to analyze or with a text starting with
        // Error, which then becomes the result.
        if(fromBackend)
          filePath = heapDumpAnalyzer.copyHeapFileFromBackend(filePath, fileName);
        // The theme sent by the client is replaced with 2 for every analysis.
        theme = "2";
        if (!filePath.startsWith("Error"))
          result = heapDumpAnalyzer.analyzeHeapDump(filePath, fileName, theme, phdargs);
        else
          result = filePath;

        //In case of error putting a .error file in case we need complete error.
        if(result.startsWith("Error") || result.startsWith("{")) {
          // A result starting with Error or with a JSON object is written to
          // <dumpFolder>/<name>.error, which the check at the top returns on the next call.
          try(BufferedWriter writer = new BufferedWriter(new FileWriter(dumpFolder + "/" + fileName + ".error"))) {
            writer.write(result);
          } catch (IOException e) {
            logger.error("Exception in writing error file {}",dumpFolder + "/" + fileName + ".error",e);
          }
        }
          // The folder is recorded even after an error result; because the .error check runs
          // first, the next call still returns the error rather than the path.
          analyzedFiles.add(folderPath);
        logger.info("Result from analyze " + result + ", filePath = " + filePath + ", fileName = " + fileName);
      } catch (Exception e)
      {
        logger.error("Exception in analyze, filePath = " + heapDumpDTO.getFilePath() + ", fileName = " + heapDumpDTO.getFileName(), e);
        //the .error file tells the user at the next Analyze
        try {
          // Writes to the same .error file checked at the start, and the folder is not recorded,
          // so a later call reports this exception.
          Files.write(file.toPath(), ("Error: " + e).getBytes());
        } catch (IOException ioe) {
          logger.error("Exception in writing error file {}", file.getAbsolutePath(), ioe);
        }
      } finally
      {
        // Cleared while the lock is still held; a caller arriving in that gap passes the busy
        // check, and its thread waits at lock() until this one unlocks.
        analysisHDDTO = null;
        if(heapAnalysisLock.isHeldByCurrentThread())
          heapAnalysisLock.unlock();
      }
    });

    analysisThread.start();
    Map map = new HashMap<>();
    map.put("status",true);
    // The reply only says that analysis has started; it never carries the report path.
    map.put("msg","The analysis has started. It may take a few minutes. Click 'Analyze' again to view the report.");
    Gson gson = new Gson();
   return gson.toJson(map);
  }

  /*
   * This api is used to get upload the heap dump file for analyze.
   * @param httpServletRequest HttpServletRequest object contains the heap dump file.
   * @param httpServletResponse HttpServletResponse object used for the upload.
   * @return String Json Data contains Path of analyzed report, some return hardcoded error message, java exception message.
  */

  @POST
  @Path("/upload")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  public String uploadFile(@Context HttpServletRequest httpServletRequest ,@Context HttpServletResponse httpServletResponse) throws ServletException {
    // Uploads always land in <work>/logs/heapDump, which is created with its parents when missing.
    String uploadedFileLocation = Config.getWorkPath() + "/logs/heapDump";
    if(!new File(uploadedFileLocation).isDirectory()){
      new File(uploadedFileLocation).mkdirs() ;
    }

    String result = "";
    try {
      // getFileDataFromFile answers with the stored file name, or with a text starting with Error
      // that skips analysis.
      result = new CommonFileUpload().getFileDataFromFile(httpServletRequest,httpServletResponse,uploadedFileLocation);
      if(!result.startsWith("Error")) {
        HeapDumpAnalyzer heapDumpAnalyzer = new HeapDumpAnalyzer();
        // Unlike Analyze, an upload is analyzed on the request thread without taking the analysis
        // lock, with theme 2 and no phdargs.
        result = heapDumpAnalyzer.analyzeHeapDump(uploadedFileLocation, result, "2", null);
      }
    } catch (Exception e){
       // Exceptions come back as plain "Error: " text rather than JSON.
       return "Error: "+e.getMessage();
    }


    Map map = new HashMap<>();
    // E.g. an Error text goes under error, a JSON object text is passed through unchanged, and a
    // report path /work/logs/heapDump/app becomes path ../logs/heapDump/app.
    if (result.startsWith("Error")) {
      map.put("error",result);
    } else if (result.startsWith("{")) {
      return result;
    } else {
      map.put("path",".."+result.substring(result.indexOf("/logs/")));
    }
    Gson gson = new Gson();
    return gson.toJson(map);
  }
}
