/*
 * Serves REST calls under /tcpDump that list network interfaces, take a TCP dump, view the
 * recorded dumps and delete one, each delegating to a TCPDumpDiagnosticActions built for the
 * TcpDump tool. Every handler keys that object by the DTO's TR and never by the master TR. Viewing
 * may first record the caller's TR in the masterInfo store once per class, guarded by the class
 * lock and a static flag.
 */
package com.dorrerio.diagnosticTools.controller;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.DiagnosticToolEnum;
import com.dorrerio.diagnosticTools.dto.TCPDumpDTO;
import com.dorrerio.diagnosticTools.services.DiagnosticRecordsService;
import com.dorrerio.diagnosticTools.services.impl.TCPDumpDiagnosticActions;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@Path("/tcpDump")
public class TCPDumpController
{
  private static final Logger logger = LogManager.getLogger(TCPDumpController.class);

  @Context
  private UriInfo context;
  
  @POST
  @Path("/getInterfaceList")
  @Produces("application/json")
  @Consumes("application/json")
  public JSONObject getInterfaceList(TCPDumpDTO tcpDumpDto)
  {
    // This call takes no query parameters, so the DTO is passed on exactly as received.
    TCPDumpDiagnosticActions tcpDumpActionObj = new TCPDumpDiagnosticActions(tcpDumpDto.getTr(),DiagnosticToolEnum.TcpDump);
    return tcpDumpActionObj.getInterfaceList(tcpDumpDto);
  }

  @POST
  @Produces("application/json")
  @Consumes("application/json")
  @Path("/take")
  public JSONObject getTCPDump(TCPDumpDTO tcpDumpDto, @QueryParam("protocol") String protocol, @QueryParam("tomcatIP") String tomcatIP,
                               @QueryParam("tomcatPort") String tomcatPort, @QueryParam("clusterNodeName") String nodeName)
  {
    // Built before the override, which changes only the DTO passed to takeTCPDump.
    TCPDumpDiagnosticActions tcpDumpActionObj = new TCPDumpDiagnosticActions(tcpDumpDto.getTr(),DiagnosticToolEnum.TcpDump);
    // The DTO's target is overridden only for a port that is given and is not "0". If the port is
    // not numeric, it is logged and the DTO keeps its earlier protocol, IP, node name and port.
    if (tomcatPort != null && !tomcatPort.equals("0")) {
      try {
        int port = Integer.parseInt(tomcatPort);
        tcpDumpDto.setProtocol(protocol);
        tcpDumpDto.setTomcatIP(tomcatIP);
        tcpDumpDto.setNodeName(nodeName);
        tcpDumpDto.setTomcatPort(port);
      } catch (NumberFormatException e) {
        logger.error("Invalid tomcatPort {}", tomcatPort, e);
      }
    }

    return tcpDumpActionObj.takeTCPDump(tcpDumpDto);
  }
  
  /**
   * Kept separate from the other controllers' flags and accessed here only under the class lock;
   * it is set once a masterInfo write succeeds, so later view calls skip the store.
   */
  static boolean isMasterTRcollected = false;
  
  @POST
  @Path("/view")
  @Produces("application/json")
  @Consumes("application/json")
  public JSONArray getTCPDumpList(TCPDumpDTO tcpDumpDto)
  {
    StringBuffer errMsg = new StringBuffer();
    // Serializes the check and the write, so concurrent first views cannot both insert.
    synchronized (TCPDumpController.class) {
      if (tcpDumpDto.getMasterTR() == 0 && !isMasterTRcollected) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("masterTr", tcpDumpDto.getTr());
        CrudRepository crudRepository = DBManagerFactory.getDBManagerInstance().getRepository();
        JSONArray jsonArray = crudRepository.find("masterInfo", null);
        // When an existing first entry lacks msg or has a true status, its masterTr is updated;
        // otherwise a new entry is inserted.
        if (!jsonArray.isEmpty() && (((JSONObject) jsonArray.get(0)).get("msg") == null || (boolean) ((JSONObject) jsonArray.get(0)).get("status"))) {
          jsonObject = crudRepository.update("masterInfo", DiagnosticRecordsService.getOID((JSONObject) jsonArray.get(0)), jsonObject.toString(), null);
          isMasterTRcollected = true;
        } else {
          jsonObject = crudRepository.insert("masterInfo", jsonObject.toString(), null);
          // The flag stays false after a failed insert, so the next view retries.
          if (jsonObject.get("msg") != null && (boolean) jsonObject.get("status")) {
            isMasterTRcollected = true;
          }
        }
      }
    }

    TCPDumpDiagnosticActions tcpDumpActionObj = new TCPDumpDiagnosticActions(tcpDumpDto.getTr(),DiagnosticToolEnum.TcpDump);
    // Keyed by TR, whereas the recording step above ran only when the master TR was 0; a null list
    // becomes an empty array, and errMsg is dropped.
    JSONArray jsonArray = tcpDumpActionObj.getList(errMsg);
    if (jsonArray == null)
      return new JSONArray();
    else
      return jsonArray;
  }

  
  @POST
  @Path("/delete")
  @Produces("application/json")
  @Consumes("application/json")
  public JSONObject delete(TCPDumpDTO tcpDumpDto)
  {
    // Delete also uses the TR, whereas the process dump and memory profiler controllers delete by
    // master TR.
    TCPDumpDiagnosticActions tcpDumpActionObj = new TCPDumpDiagnosticActions(tcpDumpDto.getTr(),DiagnosticToolEnum.TcpDump);
    return tcpDumpActionObj.deleteFromDorrerioServer(tcpDumpDto);
    }
}
