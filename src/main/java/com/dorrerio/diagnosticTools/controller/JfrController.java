/*
 * Serves REST calls under /jfr that start, stop, list, copy, delete and cancel Java Flight
 * Recorder recordings; each call builds a JFRDiagnosticActions for the request and returns its
 * answer. Most calls bind the actions to the master TR from the body. The list call uses the TR
 * instead, and like the heap dump list it first stores a master TR once in the masterInfo
 * collection, under a class-wide lock and a static flag. Start may take the agent's protocol,
 * address, port and cluster node from query parameters when a nonzero port is given, and
 * alert-manager requests take their master TR from DCInfoDTO.
 */
package com.dorrerio.diagnosticTools.controller;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;
import com.dorrerio.diagnosticTools.dto.JFRinfoDTO;
import com.dorrerio.diagnosticTools.services.DiagnosticRecordsService;
import com.dorrerio.diagnosticTools.services.impl.JFRDiagnosticActions;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pac1.Bean.DCInfoDTO;

/**
 * REST endpoints to start, stop, list, copy, delete and cancel JFR recordings.
 */
@Path("/jfr")
public class JfrController {

  private static final Logger logger = LogManager.getLogger(JfrController.class);

  /**
   * This api is used to start a JFR recording
   * @param jfRinfoDTO JFRinfoDTO object contains the JFR information of agent
   * @param protocol Value of agent protocol.
   * @param tomcatIP Value of agent IP/Machine name.
   * @param tomcatPort Value of agent port.
   * */
  @POST
  @Path("/start")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public JSONObject startJFR(JFRinfoDTO jfRinfoDTO, @QueryParam("protocol") String protocol, @QueryParam("tomcatIP") String tomcatIP, @QueryParam("tomcatPort") String tomcatPort, @QueryParam("clusterNodeName") String nodeName) {
    //For Alerts related
    if (DiagnosticConstants.TriggeredBy.ALERT_MANAGER.getValue().equals(jfRinfoDTO.getTriggeredBy()))
      jfRinfoDTO.setMasterTR(Integer.valueOf(DCInfoDTO.getInstance().getMasterTr()));

    // Every endpoint here builds its actions with the StartJFR tool value, including stop, list,
    // copy, delete and cancel.
    JFRDiagnosticActions jfrDiagnosticActions = new JFRDiagnosticActions(jfRinfoDTO.getMasterTR(), DiagnosticConstants.DiagnosticToolEnum.StartJFR);

    //Use the agent connection details passed in the query when a port is given
    if (tomcatPort != null && !tomcatPort.equals("0")) {
      try {
        // The port is parsed before any setter, so an invalid port leaves all four connection
        // fields as sent in the body; a missing port or "0" also keeps them.
        int port = Integer.parseInt(tomcatPort);
        jfRinfoDTO.setProtocol(protocol);
        jfRinfoDTO.setTomcatIP(tomcatIP);
        jfRinfoDTO.setNodeName(nodeName);
        jfRinfoDTO.setTomcatPort(port);
      } catch (NumberFormatException e) {
        logger.error("Invalid tomcatPort {}, the agent connection details are not changed", tomcatPort, e);
      }
    }
    // The JSONObject answer of startFlightRecording is returned unchanged.
    return jfrDiagnosticActions.startFlightRecording(jfRinfoDTO);
  }

  /**
   * This api is used to stop a JFR recording
   * @param jfRinfoDTO JFRinfoDTO object contains the JFR information of agent
   * @return JSONObject return stop JFR with message as per Agent action.
   * */
  @POST
  @Path("/stop")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public JSONObject stopJFR(JFRinfoDTO jfRinfoDTO)
  {
    // Stop reads no query parameters, so the agent connection comes only from the DTO in the body.
    JFRDiagnosticActions jfrDiagnosticActions = new JFRDiagnosticActions(jfRinfoDTO.getMasterTR(), DiagnosticConstants.DiagnosticToolEnum.StartJFR);
    return jfrDiagnosticActions.stopFlightRecording(jfRinfoDTO);
  }

  /**
   * Static and separate from HeapDumpController's flag, so each controller stores the master TR on
   * its own first successful list call; it is touched only inside the class-wide lock.
   */
  static boolean isMasterTRcollected = false;

  /**
   * This api is used to get the list of JFR records
   * @param jfRinfoDTO JFRinfoDTO object contains the JFR information of agent
   * @return JSONArray of JFR records
   * */
  @POST
  @Path("/list")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public JSONArray getJFR(JFRinfoDTO jfRinfoDTO) {
    StringBuffer errMsg = new StringBuffer();
    //Store the master tr in "masterInfo" collection once
    synchronized (JfrController.class) {
      // Only a request carrying no master TR (0) triggers the store, and it stores its own TR as
      // the master value.
      if (jfRinfoDTO.getMasterTR() == 0 && !isMasterTRcollected) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("masterTr", jfRinfoDTO.getTr());

        CrudRepository crudRepository = DBManagerFactory.getDBManagerInstance().getRepository();

        JSONArray jsonArray = crudRepository.find("masterInfo", null);
        // Inserts when no record exists or find answered with an error object; otherwise it
        // updates the first record by its OID. Only a successful insert (msg present, status true)
        // sets the flag, while an update sets it whatever its answer, so a failed insert is tried
        // again on the next list call.
        if (jsonArray.isEmpty() || ((JSONObject) jsonArray.get(0)).get("msg") != null && !(boolean) ((JSONObject) jsonArray.get(0)).get("status")) {
          jsonObject = crudRepository.insert("masterInfo", jsonObject.toString(), null);
          if (jsonObject.get("msg") != null && (boolean) jsonObject.get("status")) {
            isMasterTRcollected = true;
          }
        } else {
          jsonObject = crudRepository.update("masterInfo", DiagnosticRecordsService.getOID((JSONObject) jsonArray.get(0)), jsonObject.toString(), null);
          isMasterTRcollected = true;
        }
      }
    }

    // Listing uses the TR from the body, not the master TR.
    JFRDiagnosticActions jfrDiagnosticActions = new JFRDiagnosticActions(jfRinfoDTO.getTr(), DiagnosticConstants.DiagnosticToolEnum.StartJFR);
    JSONArray jsonArray = jfrDiagnosticActions.getList(errMsg);
    // A null list becomes an empty array so the client always gets an array; errMsg is never
    // returned.
    if (jsonArray == null)
      return new JSONArray();

    return jsonArray;
  }

  /**
   * This api is used to delete JFr files from Agent
   * @param jfRinfoDTO JFRinfoDTO object contains the JFR information of agent
   * @return JSONObject delete Status
   * */
  @POST
  @Path("/deleteAgent")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public JSONObject deleteAgent(JFRinfoDTO jfRinfoDTO) {
    // Works on the recording files held by the agent, whereas /delete below calls the server-side
    // delete.
    JFRDiagnosticActions jfrDiagnosticActions = new JFRDiagnosticActions(jfRinfoDTO.getMasterTR(), DiagnosticConstants.DiagnosticToolEnum.StartJFR);
    return jfrDiagnosticActions.deleteFromAgent(jfRinfoDTO);
  }

  /**
   * This api is used to delete jfr files from the Dorrerio server
   * @param jfRinfoDTO JFRinfoDTO object contains the JFR information of agent
   * @return JSONObject delete status
   * */
  @POST
  @Path("/delete")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public JSONObject delete(JFRinfoDTO jfRinfoDTO) {
    JFRDiagnosticActions jfrDiagnosticActions = new JFRDiagnosticActions(jfRinfoDTO.getMasterTR(), DiagnosticConstants.DiagnosticToolEnum.StartJFR);
    // The delete status from the actions is returned unchanged.
    return jfrDiagnosticActions.deleteFromDorrerioServer(jfRinfoDTO);
  }

  /**
   * This Api is used to Copy JFr from Agent to the Dorrerio server.
   * @param jfRinfoDTO JFRinfoDTO object contains the JFR information of agent
   * @return JSONObject Copy File Status
   * */
  @POST
  @Path("/copy")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public JSONObject copy(JFRinfoDTO jfRinfoDTO) {
    // Copies from the agent to the server with only the body's DTO; the copy status is returned
    // unchanged.
    JFRDiagnosticActions jfrDiagnosticActions = new JFRDiagnosticActions(jfRinfoDTO.getMasterTR(), DiagnosticConstants.DiagnosticToolEnum.StartJFR);
    return jfrDiagnosticActions.copyFromAgentToDorrerioServer(jfRinfoDTO);
  }

  /**
   * This Api is used to Cancel a JFR recording
   * @param jfRinfoDTO JFRinfoDTO object contains the JFR information of agent
   * @return JSONObject Cancel Status
   * */
  @POST
  @Path("/cancel")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public JSONObject cancel(JFRinfoDTO jfRinfoDTO) {
    // Cancel, like stop, uses the master TR and only the DTO from the body.
    JFRDiagnosticActions jfrDiagnosticActions = new JFRDiagnosticActions(jfRinfoDTO.getMasterTR(), DiagnosticConstants.DiagnosticToolEnum.StartJFR);
    return jfrDiagnosticActions.cancelRecording(jfRinfoDTO);
  }


}
