/*
 * Serves REST calls under /processDump that take, list and delete process dumps, each delegating
 * to a ProcessDumpDiagnosticActions built for the ProcessDump tool. Take and delete key it by the
 * DTO's master TR, and list keys it by the TR. Before listing, a caller with master TR 0 may have
 * its TR recorded in the masterInfo store once per class, under the class lock and a static flag
 * separate from those of the other controllers.
 */
package com.dorrerio.diagnosticTools.controller;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.DiagnosticToolEnum;
import com.dorrerio.diagnosticTools.dto.ProcessDumpDTO;
import com.dorrerio.diagnosticTools.services.DiagnosticRecordsService;
import com.dorrerio.diagnosticTools.services.impl.ProcessDumpDiagnosticActions;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@Path("/processDump")
public class ProcessDumpController 
{
  private static final Logger logger = LogManager.getLogger(ProcessDumpController.class);

  @POST
  @Path("/take")
  @Produces("application/json")
  @Consumes("application/json")
  public JSONObject takeProcessDump(ProcessDumpDTO pdInfoDto, @QueryParam("protocol") String protocol, @QueryParam("tomcatIP") String tomcatIP,
                                    @QueryParam("tomcatPort") String tomcatPort, @QueryParam("clusterNodeName") String nodeName)
  {
    // Built from the master TR before any query-parameter override, which changes only the DTO.
    ProcessDumpDiagnosticActions processDumpActionObj = new ProcessDumpDiagnosticActions(pdInfoDto.getMasterTR(),DiagnosticToolEnum.ProcessDump);

    // The DTO's target is overridden only for a port that is given and is not "0". If the port is
    // not numeric, it is logged and the DTO keeps its earlier protocol, IP, node name and port.
    if (tomcatPort != null && !tomcatPort.equals("0")) {
      try {
        int port = Integer.parseInt(tomcatPort);
        pdInfoDto.setProtocol(protocol);
        pdInfoDto.setTomcatIP(tomcatIP);
        pdInfoDto.setNodeName(nodeName);
        pdInfoDto.setTomcatPort(port);
      } catch (NumberFormatException e) {
        logger.error("Invalid tomcatPort {}", tomcatPort, e);
      }
    }
    
    // The type is forced to ProcessDump whatever the request body carried.
    pdInfoDto.setType(DiagnosticToolEnum.ProcessDump);
    return processDumpActionObj.takeProcessDump(pdInfoDto);
  }

  /**
   * Guarded by this class's own lock and set after a successful masterInfo write, so later list
   * calls skip the store.
   */
  static boolean isMasterTRcollected = false; 
  
  @POST
  @Path("/list")
  @Produces("application/json")
  @Consumes("application/json")
  public JSONArray getProcessDumpList(ProcessDumpDTO pdInfoDto)
  {
    StringBuffer errMsg = new StringBuffer();
    // Keyed by the TR rather than the master TR, and created outside the lock, because only the
    // masterInfo step is serialized.
    ProcessDumpDiagnosticActions pdDiagnosticActions = new ProcessDumpDiagnosticActions(pdInfoDto.getTr(),DiagnosticToolEnum.ProcessDump);
    
    synchronized (ProcessDumpController.class) {
      if (pdInfoDto.getMasterTR() == 0 && !isMasterTRcollected) {
          JSONObject jsonObject = new JSONObject();
          jsonObject.put("masterTr", pdInfoDto.getTr());
          CrudRepository crudRepository = DBManagerFactory.getDBManagerInstance().getRepository();
          JSONArray jsonArray = crudRepository.find("masterInfo", null);
          // An existing first entry without msg, or with a true status, is updated with the new
          // masterTr; otherwise a new entry is inserted.
          if (!jsonArray.isEmpty() && (((JSONObject) jsonArray.get(0)).get("msg") == null || (boolean) ((JSONObject) jsonArray.get(0)).get("status")) ) {
            jsonObject = crudRepository.update("masterInfo", DiagnosticRecordsService.getOID((JSONObject) jsonArray.get(0)), jsonObject.toString(), null);
            isMasterTRcollected = true;
          } else {
            jsonObject = crudRepository.insert("masterInfo", jsonObject.toString(), null);
            // A failed insert leaves the flag false, so the next list call tries again.
            if (jsonObject.get("msg") != null && (boolean) jsonObject.get("status")) {
              isMasterTRcollected = true;
            }
          }
      }
    }
    
    
    // errMsg is not returned, and a null list is answered with an empty array.
    JSONArray jsonArray = pdDiagnosticActions.getList(errMsg);
    if(jsonArray == null)
      return new JSONArray();
    else
      return jsonArray;
  }

  
  @POST
  @Path("/delete")
  @Produces("application/json")
  @Consumes("application/json")
  public JSONObject deleteProcessDump(ProcessDumpDTO pdInfoDto)
  {
    ProcessDumpDiagnosticActions processDumpActionObj = new ProcessDumpDiagnosticActions(pdInfoDto.getMasterTR(),DiagnosticToolEnum.ProcessDump);
    return processDumpActionObj.deleteFromDorrerioServer(pdInfoDto);
    }
}
