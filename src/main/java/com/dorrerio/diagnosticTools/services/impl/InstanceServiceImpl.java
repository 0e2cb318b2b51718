/*
 * Collects the Java process instances for one tier and server from two sources and merges them
 * into one JSON reply. One source is a machine agent command that lists local Java processes; the
 * other is an application agent control request that lists connected agents. Both go through
 * executeCustomCommand. getInstances clears the shared maps and runs each fetch on its own thread,
 * but joins each thread before going on, so the two fetches run one after the other.
 * mergeUniqueInstanceDTO then adds machine-agent entries whose pid is not already present,
 * renaming duplicate names, and convertToJson builds the status/message/data object. The three
 * maps are instance fields shared by every call on the same object.
 */
package com.dorrerio.diagnosticTools.services.impl;

import com.dorrerio.cavmon.client.AdminServer;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;
import com.dorrerio.diagnosticTools.dto.DiagnosticsToolsDTO;
import com.dorrerio.diagnosticTools.dto.InstanceDTO;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InstanceServiceImpl {

  private static final String className = "InstanceServiceImpl";
  private static final Logger logger = LogManager.getLogger(InstanceServiceImpl.class);
  /**
   * Any value above 0 turns on the info logging below; it starts at 5 and nothing here changes it.
   */
  private int debugLevel = 5;

  // Constants for Machine Agent instance details
  private static final int PID_IDX = 0;
  /**
   * Field positions in each '|'-separated record of the machine agent's process listing; positions
   * 7 to 9 are never read, and a record needs at least 13 fields to be parsed.
   */
  private static final int OWNER_IDX = 1;
  private static final int STARTTIME_IDX = 2;
  private static final int CPUTIME_IDX = 3;
  private static final int DTUSINGPID_IDX = 4;
  private static final int DTUSINGJMX_IDX = 5;
  private static final int DTUSINGCMD_IDX = 6;
  private static final int INSTANCE_IDX = 10;
  private static final int ARGUMENTS_IDX = 11;
  private static final int LOGFILENAME_IDX = 12;

  // Constants for Application Process Instance details
  private static final int TIER_IDX = 0;
  /**
   * Field positions in each record of the get_bci_agents_info reply; INSTANCE_IDX1 and PID_IDX1
   * exist because these positions differ from the machine-agent ones of the same name.
   */
  private static final int SERVER_IDX = 1;
  private static final int INSTANCE_IDX1 = 2;
  private static final int NDHOME_IDX = 3;
  private static final int VERSION_IDX = 4;
  private static final int DISCOVERYTIME_IDX = 5;
  private static final int LASTCONNECTEDTIME_IDX = 6;
  private static final int LASTDISCONNECTEDTIME_IDX = 7;
  private static final int PID_IDX1 = 8;
  private static final int AGENTTYPE_IDX = 9;
  private static final int STATUS_IDX = 10;
  private static final int SERVERIP_IDX = 11;
  private static final int MACHINETYPE_IDX = 12;

  /**
   * Both maps are keyed by numeric pid. getInstances clears them, with instCountMap, before it
   * fetches, so each call returns only what it found itself.
   */
  HashMap<Integer, InstanceDTO> appAgentInstances = new HashMap<>();
  /**
   * During the merge the machine-agent DTOs are put into appAgentInstances, so after getInstances
   * that map holds the combined result.
   */
  HashMap<Integer, InstanceDTO> machineAgentInstances = new HashMap<>();

  /**
   * Returns the merged JSON, or "" if the thread is interrupted or an exception escapes, for
   * example a NullPointerException when the allowed agent types are null. The machine agent is
   * asked only when the allowed types contain "JAVA" in any case: "java,nodejs" becomes
   * "JAVA,NODEJS" and matches.
   */
  public String getInstances(DiagnosticsToolsDTO diagnosticsToolsDTO) {
    StringBuffer errorMessages = new StringBuffer();
    StringBuffer errorMessagesApp = new StringBuffer();
    appAgentInstances.clear();
    machineAgentInstances.clear();
    instCountMap.clear();

    try {
      // Fetch Machine Agent instances only if JAVA is an allowed agent type
      if (diagnosticsToolsDTO.getAllowedAgentTypesForDiagTool().toUpperCase().contains("JAVA")) {
        if (debugLevel > 0)
          logger.info("\n\ndiagnosticsTools supports JAVA, hence fetching Machine Agent Instances: " + diagnosticsToolsDTO.toString());

        // Joining right after start makes the fetches run in sequence, and it makes the worker's
        // writes to the map and error buffer visible here before the merge reads them.
        Thread machineAgentThread = new Thread(() -> getMachineAgentInstances(diagnosticsToolsDTO, errorMessages, machineAgentInstances));
        machineAgentThread.start();
        machineAgentThread.join();
      }

      Thread appAgentThread = new Thread(() -> getAppAgentInstances(diagnosticsToolsDTO, errorMessagesApp, appAgentInstances));
      appAgentThread.start();
      appAgentThread.join();

      // Machine-agent errors come first, followed by application-agent errors, with no separator
      // between them.
      return mergeUniqueInstanceDTO(errorMessages.append(errorMessagesApp).toString());
    } catch (InterruptedException e) {
      logger.error("Error while getting instances due to interrupted threads: " + e);
    } catch (Exception e) {
      logger.error("Error while getting instances: " + e);
    }
    return "";
  }

  // Fetch instances for Machine Agent
  private void getMachineAgentInstances(DiagnosticsToolsDTO diagnosticsToolsDTO, StringBuffer errMsg, HashMap<Integer, InstanceDTO> machineAgentInstances) {
    try {
      if (debugLevel > 0)
        logger.info("\n\ndiagnosticsToolsDTO passed to executeCustomCommand: " + diagnosticsToolsDTO.toString());

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      StringBuffer commandErrMsg = new StringBuffer();
      String commandWithArgs = "nsi_get_java_instances";
      if (!executeCustomCommand(diagnosticsToolsDTO, commandWithArgs, baos, commandErrMsg, "MACHINE_AGENT")) {
        StringBuffer buffer = new StringBuffer();
        String commandOutput = new String(baos.toByteArray(), StandardCharsets.UTF_8);
        buffer.append("Error in getting instances from Machine Agent due to: ");
        buffer.append(commandOutput);
        buffer.append(commandErrMsg);
        errMsg.append(buffer.toString());

        if (debugLevel > 0)
          logger.info("\n\nMachine Agent Command Error: " + buffer.toString() + ", commandWithArgs: " + commandWithArgs);

        return;
      }
      commandErrMsg.setLength(0);

      String commandOutput = new String(baos.toByteArray(), StandardCharsets.UTF_8);
      if (debugLevel > 0)
        logger.info("\n\nMachine Agent Command Output: " + commandOutput);

      // Process each instance and populate the instances HashMap
      String[] records = commandOutput.split("\n");
      // Starting at 1 skips the header line; a trailing newline adds no record, because split
      // drops trailing empty strings.
      for (int i = 1; i < records.length; i++) {
        try {
          // Without a limit, split drops trailing empty fields: a line ending in an empty log file
          // name yields 12 fields, str[LOGFILENAME_IDX] throws, and the catch below skips only
          // that line.
          String[] str = records[i].split("\\|");
          InstanceDTO instdto = new InstanceDTO();
          instdto.setPid(str[PID_IDX]);
          instdto.setOwner(str[OWNER_IDX]);
          instdto.setStartTime(str[STARTTIME_IDX]);
          instdto.setCpuTime(str[CPUTIME_IDX]);
          instdto.setDtUsingPid("Yes".equalsIgnoreCase(str[DTUSINGPID_IDX]));
          instdto.setDtUsingJMX("Yes".equalsIgnoreCase(str[DTUSINGJMX_IDX]));
          instdto.setDtUsingCmd("Yes".equalsIgnoreCase(str[DTUSINGCMD_IDX]));
          instdto.setInstance(str[INSTANCE_IDX]);
          instdto.setArguments(str[ARGUMENTS_IDX]);
          instdto.setLogFileName(str[LOGFILENAME_IDX]);
          instdto.setAppAgentEnabled(false);

          instdto.setTier(diagnosticsToolsDTO.getTier());
          instdto.setServerN(diagnosticsToolsDTO.getServerN());
          instdto.setServerip(diagnosticsToolsDTO.getServerip());
          instdto.setTr(diagnosticsToolsDTO.getTr());

          instdto.setAgentType("JAVA");
          // Keyed by numeric pid, so a later line with the same pid replaces the earlier one; a
          // non-numeric pid throws NumberFormatException and the line is skipped.
          machineAgentInstances.put(Integer.parseInt(instdto.getPid()), instdto);
        } catch (Exception e) {
          logger.error("Exception: " + e);
        }
      }

      if (debugLevel > 0)
        logger.info("\n\nMachine Agent Instance Map: " + machineAgentInstances);

    } catch (Exception e) {
      logger.error("Exception: " + e);
    }
  }

  // Fetch instances for Application Process Agent
  private void getAppAgentInstances(DiagnosticsToolsDTO diagnosticsToolsDTO, StringBuffer errMsg, HashMap<Integer, InstanceDTO> appAgentInstances) {

    try {
      if (debugLevel > 0)
        logger.info("\n\ndiagnosticsToolsDTO passed to executeCustomCommand: " + diagnosticsToolsDTO.toString());

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      StringBuffer commandErrMsg = new StringBuffer();

      String commandWithArgs = "nd_control_req:action=get_bci_agents_info;Tier=" + diagnosticsToolsDTO.getTier() + ";Server="
          + diagnosticsToolsDTO.getServerN() + ";fromTD=1;";

      if (!executeCustomCommand(diagnosticsToolsDTO, commandWithArgs, baos, commandErrMsg, "APP_AGENT")) {
        StringBuffer buffer = new StringBuffer();
        String commandOutput = new String(baos.toByteArray(), StandardCharsets.UTF_8);
        buffer.append("Error in gettig instances from Application Agent due to: ");
        buffer.append(commandOutput);
        buffer.append(commandErrMsg);
        errMsg.append(buffer.toString());

        if (debugLevel > 0)
          logger.info("\n\nApplication Agent Command Error: " + buffer.toString() + ", commandWithArgs: " + commandWithArgs);
        return;
      }
      commandErrMsg.setLength(0);

      String commandOutput = new String(baos.toByteArray(), StandardCharsets.UTF_8);
      if (debugLevel > 0)
        logger.info("\n\nApplication Agent Command Output: " + commandOutput);

      // Process each instance and populate the instances HashMap
      String[] strArr = commandOutput.split("\\^\\^");
      if (debugLevel > 0)
        logger.info("\n\nSPLIT strArr.length: " + strArr.length + " STRARR[]: " + strArr);

      for (int i = 1; i <= strArr.length - 1; i++) { // excluding headers
        try {
          if (debugLevel > 0)
            logger.info("\n\nINSTANCE MAP COMMAND OUTPUT - strArr[" + i + "]: " + strArr[i]);

          // The -1 limit keeps trailing empty fields, so a record ending in "|" still has a
          // MACHINETYPE_IDX entry.
          String[] str = strArr[i].split("\\|", -1);

          // skip instances status != active
          if (!str[STATUS_IDX].toLowerCase().equals("active")) {
            if (debugLevel > 0)
              logger.info("\n\nInstance Name " + str[INSTANCE_IDX1] + " Status is " + str[STATUS_IDX].toUpperCase() + ", hence not added in instance list");
            continue;
          }

          // skip instances with invalid agent types
          if (!diagnosticsToolsDTO.getAllowedAgentTypesForDiagTool().toLowerCase().contains(str[AGENTTYPE_IDX].toLowerCase())) {
            if (debugLevel > 0)
              logger.info("\n\nInstance Name " + str[INSTANCE_IDX1] + " agent type is " + str[AGENTTYPE_IDX].toUpperCase() + " and not valid for " + diagnosticsToolsDTO.getType() + ", hence not added in instance list");
            continue;
          }
          // The first record with a given instance name wins, and later ones are skipped. The 0
          // stored here also seeds the suffix counter the merge uses, so a machine instance of the
          // same name becomes name + "1".
          if (instCountMap.get(str[INSTANCE_IDX1]) == null) {
            instCountMap.put(str[INSTANCE_IDX1], 0);
          } else {
            continue;
          }


          InstanceDTO instdto = new InstanceDTO();
          // Map Application Agent instance details
          instdto.setTier(str[TIER_IDX]);
          instdto.setServerN(str[SERVER_IDX]);
          instdto.setInstance(str[INSTANCE_IDX1]);
          instdto.setNdHome(str[NDHOME_IDX]);
          instdto.setVersion(str[VERSION_IDX]);
          // A non-numeric time throws and drops the record, but its name is already in
          // instCountMap, so later records with that name are skipped too.
          instdto.setDiscoveryTime(Long.parseLong(str[DISCOVERYTIME_IDX]));
          instdto.setLastConnectedTime(Long.parseLong(str[LASTCONNECTEDTIME_IDX]));
          instdto.setLastDisconnectedTime(Long.parseLong(str[LASTDISCONNECTEDTIME_IDX]));
          instdto.setPid(str[PID_IDX1]);
          // "-" maps to NA. Any other value, upper-cased, must name an AgentTypeEnum constant, or
          // valueOf throws IllegalArgumentException and the record is dropped.
          instdto.setAgentType(str[AGENTTYPE_IDX].equals("-") ? DiagnosticConstants.AgentTypeEnum.NA.toString() : DiagnosticConstants.AgentTypeEnum.valueOf(str[AGENTTYPE_IDX].toUpperCase()).toString());
          instdto.setStatus(str[STATUS_IDX]);
          instdto.setServerip(str[SERVERIP_IDX]);
          instdto.setMachineType(str[MACHINETYPE_IDX]);

          instdto.setAppAgentEnabled(true);
          instdto.setTr(diagnosticsToolsDTO.getTr());
          appAgentInstances.put(Integer.parseInt(instdto.getPid()), instdto);
        } catch (Exception e) {
          logger.error("Exception: " + e);
        }
      }

      if (debugLevel > 0)
        logger.info("\n\nApplication Agent instance Map: " + appAgentInstances);

    } catch (Exception e) {
      logger.error("Exception: " + e);
    }
  }

  /**
   * Maps an instance name to the last numeric suffix given to it; the application-agent parse
   * fills it and the merge reads and extends it.
   */
  private HashMap<String, Integer> instCountMap = new HashMap<>();
  /**
   * Returns the JSON for the merged map, or "" if building it throws.
   */
  private String mergeUniqueInstanceDTO(String errors) {
    String jsonResult = "";
    try {
      String mergeStatus;
      String mergeResult;

      // The status depends only on which maps are empty. Machine agent results with no application
      // agent results still give "Success". An Error or Warning message ends with the agents' errors.
      if (machineAgentInstances.isEmpty() && appAgentInstances.isEmpty()) {
        mergeStatus = "Error";
        mergeResult = "No Instance found." + (errors.isEmpty() ? "" : " " + errors);
      }else if (machineAgentInstances.isEmpty()) {
        mergeStatus = "Warning";
        mergeResult = "Instance Not found from Machine Agent." + (errors.isEmpty() ? "" : " " + errors);
      }else {
        mergeStatus = "Success";
        mergeResult = "Instance found.";
      }

      // Add machine agent instances not already known from the application agent, giving duplicate names a numeric suffix
      for (Map.Entry<Integer, InstanceDTO> entry : machineAgentInstances.entrySet()) {
        int pid = entry.getKey();
        // When both agents report the same pid, the application-agent entry is kept and the
        // machine-agent one is dropped.
        if (appAgentInstances.get(pid) != null) {
          continue;
        }

        InstanceDTO details = entry.getValue();
        int count = 0;

        // Example: the application agent already has "tomcat" (count 0). The first machine
        // "tomcat" gets count 1 and becomes "tomcat1", and "tomcat" is now stored as 1. A second
        // one gets 2 and becomes "tomcat2". HashMap iteration order decides which pid gets which
        // suffix.
        if (instCountMap.get(details.getInstance()) != null) {
          count = instCountMap.get(details.getInstance()) + 1;
        }
        instCountMap.put(details.getInstance(), count);

        // An unnamed process ("-") becomes "Instance", then "Instance1", "Instance2", and so on;
        // each new name is recorded with 0.
        if (details.getInstance().equals("-")) {
          if (count == 0) {
            details.setInstance("Instance");
          } else {
            details.setInstance("Instance" + count);
          }
          instCountMap.put(details.getInstance(), 0);

        } else if (count != 0) {
          details.setInstance(details.getInstance() + count);
          instCountMap.put(details.getInstance(), 0);
        }

        appAgentInstances.put(pid, details);
      }

      jsonResult = convertToJson(appAgentInstances, mergeStatus, mergeResult);
      if (debugLevel > 0)
        logger.info("\n\nJSON RESULT: " + jsonResult);

    } catch (Exception e) {
      logger.error("Exception: " + e);
    }
    return jsonResult;
  }

  /**
   * The map values become the "data" list. Because both maps are HashMaps, the order of the
   * instances and of the JSON keys follows hashing, not arrival order. Returns "" if serialization
   * throws.
   */
  private String convertToJson(HashMap<Integer, InstanceDTO> resultMap, String status, String message) {
    try {

      Gson gson = new GsonBuilder().setPrettyPrinting().create();
      Map<String, Object> jsonMap = new HashMap<>();

      // Add status and message to the map
      jsonMap.put("status", status);
      jsonMap.put("message", message);

      // Flatten the map to a list of all InstanceDTOs
      List<InstanceDTO> instanceDTOList = new ArrayList<>(resultMap.values());
      // Add the list to the map
      jsonMap.put("data", instanceDTOList);
      // Convert to JSON
      return gson.toJson(jsonMap);
    }catch (Exception e) {
      logger.error("Exception: " + e);
    }
    return "";
  }

  /**
   * Command output goes into baos through an auto-flushing UTF-8 PrintStream, and outMsg is passed
   * to AdminServer so it can add error text. A commandType containing "APP_AGENT" uses
   * OUT_BOUND_MODE with runAsyncCommand; any other uses DEFAULT_BOUND_MODE with runCommand.
   * Returns that call's result, or false after appending the exception message.
   */
  public boolean executeCustomCommand(DiagnosticsToolsDTO infoDTO, String commandWithArgs, ByteArrayOutputStream baos, StringBuffer outMsg, String commandType) {
    try {

      if (debugLevel > 0)
        logger.info("\n\ndiagnosticsToolsDTO passed to executeCustomCommand: " + infoDTO.toString() + " and commandWithArgs: " + commandWithArgs);
      Charset charset = StandardCharsets.UTF_8;
      AdminServer adminServer = null;
      PrintStream printStream = new PrintStream(baos, true, charset.name());

      if (commandType.contains("APP_AGENT")) {
        adminServer = new AdminServer(infoDTO.getTr(), null, infoDTO.getTier(), infoDTO.getServerip(), infoDTO.getServerN(), AdminServer.OUT_BOUND_MODE, null, -1, outMsg, true);

        // Executing command
        return adminServer.runAsyncCommand(commandWithArgs, printStream);
      }

      adminServer = new AdminServer(infoDTO.getTr(), null, infoDTO.getTier(), infoDTO.getServerip(), infoDTO.getServerN(), AdminServer.DEFAULT_BOUND_MODE, null, -1, outMsg, true);

      return adminServer.runCommand(commandWithArgs, printStream); //execute machine agent cmd

    } catch (Exception e) {
      outMsg.append("Error in executing command: " + e.getMessage());
      logger.error("Error in executing command: " + outMsg.toString());
    }
    return false;
  }

}
