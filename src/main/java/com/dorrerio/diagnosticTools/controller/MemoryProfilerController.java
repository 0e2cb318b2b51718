/*
 * Serves REST calls under /memoryProfiler that start a memory or mutex-lock profiling session,
 * list sessions, delete one and read a session's result files, each by building a
 * MemoryProfilerDiagnosticActions and delegating to it. A DTO type of MemoryProfiler selects the
 * memory profiler, and any other type selects the mutex-lock profiler. Start, delete and read key
 * the actions object by the DTO's master TR. List keys it by the TR and may first record that TR
 * in the masterInfo store, once per class, under the class lock. Reading builds file paths from
 * DTO fields and rejects any that resolve outside their base directory.
 */
package com.dorrerio.diagnosticTools.controller;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.DiagnosticToolEnum;
import com.dorrerio.diagnosticTools.dto.MemoryProfilerDTO;
import com.dorrerio.diagnosticTools.services.DiagnosticRecordsService;
import com.dorrerio.diagnosticTools.services.impl.MemoryProfilerDiagnosticActions;

import java.io.File;
import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pac1.Bean.Config;

@Path("/memoryProfiler")
public class MemoryProfilerController 
{
  private static final Logger logger = LogManager.getLogger(MemoryProfilerController.class);
  
  @POST
  @Path("/start")
  @Produces("application/json")
  @Consumes("application/json")
  public JSONObject startMemoryProfiling(MemoryProfilerDTO memProfDto, @QueryParam("protocol") String protocol,@QueryParam("tomcatIP") String tomcatIP,
      @QueryParam("tomcatPort") String tomcatPort, @QueryParam("clusterNodeName") String nodeName)
  {
    
    MemoryProfilerDiagnosticActions memoryProfDiagnosticActions = null;
    // A null type throws NullPointerException here before any work is done; every handler uses
    // this same comparison to pick the profiler kind.
    if (memProfDto.getType().equals(DiagnosticToolEnum.MemoryProfiler)) {
      memoryProfDiagnosticActions = new MemoryProfilerDiagnosticActions(memProfDto.getMasterTR(),DiagnosticToolEnum.MemoryProfiler);
    }else {
      memoryProfDiagnosticActions = new MemoryProfilerDiagnosticActions(memProfDto.getMasterTR(),DiagnosticToolEnum.MutexLockProfiler);
    }
    // The query parameters override the DTO's target only when a port is given and is not "0". If
    // the port is not numeric, it is logged and the DTO keeps its earlier protocol, IP, node name
    // and port.
    if (tomcatPort != null && !tomcatPort.equals("0")) {
      try {

        int port = Integer.parseInt(tomcatPort);
        memProfDto.setProtocol(protocol);
        memProfDto.setTomcatIP(tomcatIP);
        memProfDto.setNodeName(nodeName);
        memProfDto.setTomcatPort(port);
      } catch (NumberFormatException e) {
        logger.error("Invalid tomcatPort {}, the agent connection details are not changed", tomcatPort, e);
      }
    }
    return memoryProfDiagnosticActions.startMemoryProfiling(memProfDto);
  }
  
  /**
   * Shared by all list requests and read and written only inside the class lock in getSessionList;
   * it is set once masterInfo has been written, so later list calls skip the store.
   */
  static boolean isMasterTRcollected = false; 
  
  @POST
  @Path("/list")
  @Produces("application/json")
  @Consumes("application/json")
  public JSONArray getSessionList(MemoryProfilerDTO memProfDto)
  {
    StringBuffer errMsg = new StringBuffer();
    // The class lock keeps two concurrent first list calls from both finding no record and both
    // inserting.
    synchronized (MemoryProfilerController.class) {
      // Only a caller with no master TR yet (0) has its own TR recorded as the master.
      if (memProfDto.getMasterTR() == 0 && !isMasterTRcollected) {
          JSONObject jsonObject = new JSONObject();
          jsonObject.put("masterTr", memProfDto.getTr());
          CrudRepository crudRepository = DBManagerFactory.getDBManagerInstance().getRepository();
          JSONArray jsonArray = crudRepository.find("masterInfo", null);
          // The first stored entry counts as an existing record when it has no msg key or its
          // status is true; its masterTr is then updated in place, and otherwise a new entry is
          // inserted.
          if (!jsonArray.isEmpty() && (((JSONObject) jsonArray.get(0)).get("msg") == null || (boolean) ((JSONObject) jsonArray.get(0)).get("status"))) {
            jsonObject = crudRepository.update("masterInfo", DiagnosticRecordsService.getOID((JSONObject) jsonArray.get(0)), jsonObject.toString(), null);
            isMasterTRcollected = true;
          } else {
            // The flag is set only when the insert result carries a msg and a true status, so a
            // failed insert is retried on the next list call.
            jsonObject = crudRepository.insert("masterInfo", jsonObject.toString(), null);
            if (jsonObject.get("msg") != null && (boolean) jsonObject.get("status")) {
              isMasterTRcollected = true;
            }
          }


      }
    }
      
    MemoryProfilerDiagnosticActions memoryProfDiagnosticActions = null;
    if (memProfDto.getType().equals(DiagnosticToolEnum.MemoryProfiler)) {
      memoryProfDiagnosticActions = new MemoryProfilerDiagnosticActions(memProfDto.getTr(),DiagnosticToolEnum.MemoryProfiler);
    }else {
      memoryProfDiagnosticActions = new MemoryProfilerDiagnosticActions(memProfDto.getTr(),DiagnosticToolEnum.MutexLockProfiler);
    }
    // errMsg is filled by getList but not returned; a null list becomes an empty array, so the
    // client always receives an array.
    JSONArray jsonArray = memoryProfDiagnosticActions.getList(errMsg);
    if(jsonArray == null)
      return new JSONArray();
    else
      return jsonArray;
  }

  
  @POST
  @Path("/delete")
  @Produces("application/json")
  @Consumes("application/json")
  public JSONObject delete(MemoryProfilerDTO memProfDto)
  {
    MemoryProfilerDiagnosticActions memoryProfDiagnosticActions = null;
    if (memProfDto.getType().equals(DiagnosticToolEnum.MemoryProfiler)) {
      memoryProfDiagnosticActions = new MemoryProfilerDiagnosticActions(memProfDto.getMasterTR(),DiagnosticToolEnum.MemoryProfiler);
    }else {
      memoryProfDiagnosticActions = new MemoryProfilerDiagnosticActions(memProfDto.getMasterTR(),DiagnosticToolEnum.MutexLockProfiler);
    }
    
    return memoryProfDiagnosticActions.deleteFromDorrerioServer(memProfDto);
  }
  
  @POST
  @Path("/readSessionResponse")
  @Produces("application/json")
  @Consumes("application/json")
  public Object readResponse(MemoryProfilerDTO memProfDto)
  {
    MemoryProfilerDiagnosticActions memoryProfDiagnosticActions = null;
    String dorrerioServerPath = "";
    String fileName = "";
    String TriggerScreentype = memProfDto.getType().toString();
    String stackTraceFileName ="";
    // Stays empty in the mutex branch, which has no leaks file, and the empty value also skips
    // that file's containment check below.
    String leaksFile = "";
    if (memProfDto.getType().equals(DiagnosticToolEnum.MemoryProfiler)) {
      memoryProfDiagnosticActions = new MemoryProfilerDiagnosticActions(memProfDto.getMasterTR(), DiagnosticToolEnum.MemoryProfiler);
      // For work path /w, TR 5, partition p1, tier T, server S and instance I, this gives
      // /w/logs/TR5/p1/server_logs/memory_profiler/T/S/I/.
      dorrerioServerPath = Config.getWorkPath() + "/logs/TR" + memProfDto.getTr() + "/" + memProfDto.getPartition() + "/server_logs/memory_profiler/" + memProfDto.getTier() + "/" + memProfDto.getServerN() + "/" + memProfDto.getInstance() + "/";
      // DTO fields such as ".." could climb out of the logs tree, so the canonical path must stay
      // under workPath/logs/, or the request fails with 400 before the directory is probed.
      if (!isInsideDir(Config.getWorkPath() + "/logs/", dorrerioServerPath)) {
        throw new WebApplicationException(Response.Status.BAD_REQUEST);
      }

      // Fall back to the common server log directory when the per-instance one is absent
      File dir = new File(dorrerioServerPath);
      if (!dir.exists()) {
        // The fallback is built from the work path alone, with no request data in it.
        dorrerioServerPath = Config.getWorkPath() + "/ndc/serverlogs/memory_profiler/";
      }

      // The three files share the session name and differ by their 01, 02 and 03 prefixes; the
      // name comes from the request, so it is checked below.
      fileName = "MemoryProfiling_01_" + memProfDto.getName() + ".json";
      stackTraceFileName ="MemoryProfiling_02_" + memProfDto.getName() + ".properties";
      leaksFile = "MemoryProfiling_03_" + memProfDto.getName() + ".json";
    } else {
      memoryProfDiagnosticActions = new MemoryProfilerDiagnosticActions(memProfDto.getMasterTR(),DiagnosticToolEnum.MutexLockProfiler);
      dorrerioServerPath = Config.getWorkPath() +"/logs/TR"+memProfDto.getTr()+"/"+memProfDto.getPartition()+"/server_logs/mutex_profiler/" +memProfDto.getTier()+"/"+memProfDto.getServerN()+"/"+memProfDto.getInstance()+"/";
      if (!isInsideDir(Config.getWorkPath() + "/logs/", dorrerioServerPath)) {
        throw new WebApplicationException(Response.Status.BAD_REQUEST);
      }

      File dir = new File(dorrerioServerPath);
      if(!dir.exists()){
        dorrerioServerPath = Config.getWorkPath() +"/ndc/serverlogs/mutex_profiler/";
      }

      // Mutex sessions read only the 01 and 02 files.
      fileName = "MutexProfiling_01_" + memProfDto.getName() + ".json";
      stackTraceFileName ="MutexProfiling_02_" + memProfDto.getName() + ".properties";
    }
    // Each file name is appended to the chosen directory and must resolve inside it, so a name
    // whose separators and ".." lead elsewhere gets 400.
    if (!isInsideDir(dorrerioServerPath, dorrerioServerPath + fileName)
        || !isInsideDir(dorrerioServerPath, dorrerioServerPath + stackTraceFileName)
        || (!leaksFile.isEmpty() && !isInsideDir(dorrerioServerPath, dorrerioServerPath + leaksFile))) {
      throw new WebApplicationException(Response.Status.BAD_REQUEST);
    }
    return memoryProfDiagnosticActions.readSessionResponse(fileName,TriggerScreentype, stackTraceFileName,leaksFile, dorrerioServerPath);

  }

  /**
   * Canonicalizes both paths, which resolves ".." and symbolic links, then accepts the target when
   * it equals the base or starts with the base plus a separator. An empty base means the current
   * directory, and an IOException during resolution counts as outside.
   */
  private static boolean isInsideDir(String baseDir, String path)
  {
    try {
      String base = new File(baseDir.isEmpty() ? "." : baseDir).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      // The added separator stops a sibling that shares the prefix: base /w/logs rejects
      // /w/logsX/a but accepts /w/logs/a.
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.equals(base) || target.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }
  
}
