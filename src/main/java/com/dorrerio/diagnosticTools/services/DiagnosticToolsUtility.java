/*
 * Prepares diagnostics requests raised by the alert manager and reports their outcome back to it.
 * For such a request, the subject's first three tags give tier, server and instance. A shared
 * concurrent key set rejects a second request for the same tier, server, instance and tool type
 * while the first is still in its topology lookup. The topology server list then fills in server
 * IP, machine type and, when the instance is found, agent type and pid. The callback methods POST
 * a DiagnosticsToolsRequestForAlertAction as JSON to a caller-given URL, only logging the reply
 * and any error.
 */
package com.dorrerio.diagnosticTools.services;

import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;
import com.dorrerio.diagnosticTools.dto.DiagnosticsToolsDTO;
import com.dorrerio.diagnosticTools.dto.DiagnosticsToolsRequestForAlertAction;
import com.dorrerio.diagnosticTools.dto.Subject;
import com.dorrerio.topology.bean.InstanceDTO;
import com.dorrerio.topology.bean.ServerDTO;
import com.dorrerio.topology.bean.TopologyUtils;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

public class DiagnosticToolsUtility {

    /**
     * Shared by all threads; add's return value acts as an atomic check-and-claim of a request
     * key.
     */
    private static final Set<String> ongoingRequests = ConcurrentHashMap.newKeySet();
    private static final Logger logger = LogManager.getLogger(DiagnosticToolsUtility.class);
    private static final String TIER_KEY = "Tier";
    private static final String SERVER_KEY = "Server";
    private static final String INSTANCE_KEY = "Instance";

    /**
     * Returns 1 after writing a FAIL code and errMsg into resultObj when an alert-manager request
     * cannot be prepared, else 0; requests with any other trigger pass untouched. When the tags
     * were rejected errMsg is empty, so details is an empty string.
     */
    public static Byte checkAndProcessAlertManagerRequest(DiagnosticsToolsDTO dto, StringBuffer errMsg, JSONObject resultObj) {
        if (DiagnosticConstants.TriggeredBy.ALERT_MANAGER.getValue().equals(dto.getTriggeredBy())) {
            boolean status = setDataForAlertActionDiagnostics(dto, errMsg);
            if (!status) {
                resultObj.put(DiagnosticConstants.ResultJson.code.getValue(), DiagnosticConstants.StatusCodeEnum.FAIL.getValue());
                resultObj.put(DiagnosticConstants.ResultJson.details.getValue(), errMsg.toString());
                return 1;
            }
        }
        return 0;
    }

    public static boolean setDataForAlertActionDiagnostics(DiagnosticsToolsDTO dto, StringBuffer errorMessage) {
        try {

            List<Subject.Tag> tags = dto.getSubject().getTags();

            // Tags are read by position and must come in Tier, Server, Instance order; any beyond
            // the third are ignored.
            if (tags.size() < 3) {
                return false;
            }

            Subject.Tag tierTag = tags.get(0);
            Subject.Tag serverTag = tags.get(1);
            Subject.Tag instanceTag = tags.get(2);

            if (!isValidTag(tierTag, TIER_KEY) || !isValidTag(serverTag, SERVER_KEY) || !isValidTag(instanceTag, INSTANCE_KEY)) {
                return false;
            }

            // For tier "web", server "srv1" and instance "inst1" the key is "web:srv1:inst1:" plus
            // the tool type's string form, so one instance can run different tools at once.
            String requestKey = getRequestKey(tierTag, serverTag, instanceTag, dto.getType());

            if (!ongoingRequests.add(requestKey)) {
                errorMessage.append("A request for tier " + tierTag.getValue() + ", server " + serverTag.getValue() + ", and instance " + instanceTag.getValue() + " is already ongoing.");
                return false;
            }

            dto.setTier(tierTag.getValue());
            dto.setServerN(serverTag.getValue());
            dto.setInstance(instanceTag.getValue());
            dto.setUser("dorrerio");

            // The finally releases the key even when the lookup throws; that exception then
            // reaches the outer catch and false is returned. The key is held only during this
            // lookup.
            try {
                processServerList(dto, errorMessage);
            } finally {
                ongoingRequests.remove(requestKey);
            }

            // Also reached when no servers or no matching server were found; that shows only in
            // errorMessage or in dto fields left unset.
            return true;
        } catch (Exception e) {
            logger.error("Error occurred while processing server list: {}", e.getMessage());
            return false;
        }
    }

    private static boolean isValidTag(Subject.Tag tag, String expectedKey) {
        return expectedKey.equals(tag.getKey());
    }

    private static String getRequestKey(Subject.Tag tierTag, Subject.Tag serverTag, Subject.Tag instanceTag, DiagnosticConstants.DiagnosticToolEnum diagnosticToolEnum) {
        return tierTag.getValue() + ":" + serverTag.getValue() + ":" + instanceTag.getValue() + ":" + diagnosticToolEnum;
    }

    private static boolean isOngoingRequest(String requestKey) {
        return ongoingRequests.contains(requestKey);
    }

    private static void processServerList(DiagnosticsToolsDTO dto, StringBuffer errorMessage) throws Exception {
        TopologyUtils topoUtils = new TopologyUtils();
        StringBuffer strMsg = new StringBuffer();
        // Messages from the lookup land in strMsg and are copied to errorMessage only when the
        // list is empty.
        List<ServerDTO> serverList = topoUtils.getServerListFromNDC(0, null, String.valueOf(dto.getTr()), null, dto.getTier(), strMsg, null, 0);

        if (serverList.isEmpty()) {
            errorMessage.append(strMsg);
            return;
        }

        for (ServerDTO server : serverList) {
            // Only the first server with a matching name is used; machine type and IP come from it
            // even when none of its instances match, and then agent type, appAgentEnabled and pid
            // keep their old values.
            if (server.getsName().equals(dto.getServerN())) {
            	
                for (InstanceDTO instance : server.getInstances()) {
                    if (instance.getiName().equals(dto.getInstance())) {
                        dto.setAgentType(TopologyUtils.getInstanceDisplayTypeByBitMask(instance.getiType()).toUpperCase());
                        dto.setAppAgentEnabled(true);
                        dto.setPid(String.valueOf(instance.getPid()));
                        break;
                    }
                }
                dto.setMachineType(server.getMachineType());
                dto.setServerip(server.getServerIP());
                return;
            }
        }
    }

    /**
     * status must be the exact decimal string of a StatusEnum value, so spaces or leading zeros
     * match neither branch.
     */
    public static void callbackFromJFRtoAlert(String id, String url, String status) {
        DiagnosticsToolsRequestForAlertAction requestForAlert = new DiagnosticsToolsRequestForAlertAction();

        requestForAlert.setAlertId(id);

        // Only the Completed (3) and Error (6) statuses fill in msg and status. Any other value
        // still posts a request, but with only the alert id set.
        if (status.equals(String.valueOf(DiagnosticConstants.StatusEnum.Completed.getValue()))) {
            requestForAlert.setMsg("Java Flight Recording completed successfully.");
            requestForAlert.setStatus(DiagnosticConstants.AlertStatus.SUCCESS.getValue());
        }

        if (status.equals(String.valueOf(DiagnosticConstants.StatusEnum.Error.getValue()))) {
            requestForAlert.setMsg("Error in starting Java Flight Recording.");
            requestForAlert.setStatus(DiagnosticConstants.AlertStatus.FAILED.getValue());
        }

        callbackForAlertManager(requestForAlert, url);
    }

    public static void setDataForCallbackToAlert(String id, int successCount, int totalCount, String url, DiagnosticConstants.DiagnosticToolEnum module) {
        DiagnosticsToolsRequestForAlertAction requestForAlert = new DiagnosticsToolsRequestForAlertAction();

        requestForAlert.setAlertId(id);
        requestForAlert.setMsg("Total " + successCount + " out of " + totalCount + " " + module + " is completed.");

        // 5 of 5 gives SUCCESS, 2 of 5 PARTIAL and 0 of 5 FAILED; 0 of 0 also counts as SUCCESS,
        // and a success count above the total falls to FAILED.
        if (successCount == totalCount) {
            requestForAlert.setStatus(DiagnosticConstants.AlertStatus.SUCCESS.getValue());
        } else if (successCount > 0 && successCount < totalCount) {
            requestForAlert.setStatus(DiagnosticConstants.AlertStatus.PARTIAL.getValue());
        } else {
            requestForAlert.setStatus(DiagnosticConstants.AlertStatus.FAILED.getValue());
        }

        callbackForAlertManager(requestForAlert, url);
    }

    /**
     * Runs synchronously on the calling thread and returns nothing; every failure, from a
     * malformed URL to an unreachable host, is only logged.
     */
    static void callbackForAlertManager(DiagnosticsToolsRequestForAlertAction requestForAlert, String alertUrl) {
        try {
            URL url = new URL(alertUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setDoOutput(true);

            Gson gson = new Gson();
            String requestBody = gson.toJson(requestForAlert);

            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = requestBody.getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            int responseCode = connection.getResponseCode();

            // Any code other than 200, including other 2xx codes, is read from the error stream;
            // if that stream is null, building the reader throws and the catch logs it.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String inputLine;

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }

                    logger.info("Success response: {}", response.toString());
                }
            } else {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()))) {

                    StringBuilder response = new StringBuilder();
                    String inputLine;

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }

                    logger.error("Error response: {}", response.toString());
                }
            }
        } catch (Exception e) {
            logger.error("Error occurred: {}", e);
        }
    }
}
