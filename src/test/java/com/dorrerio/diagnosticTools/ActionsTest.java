/*
 * Exercises the actions endpoints against the service started by ServiceTestBase. The first test
 * covers instance discovery filtered by allowed agent types. The second covers bulk deletion
 * limited to one cluster node. Records are made through TcpDumpTest's helper under test run 93,
 * and the after-all hook removes them so other classes start clean.
 */
package com.dorrerio.diagnosticTools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class ActionsTest extends ServiceTestBase {

  /**
   * A JSON fragment without braces that names test run 93 and a local server. Each request wraps
   * it in braces together with its own extra keys.
   */
  private static final String SERVER = "\"tr\":93,\"tier\":\"T1\",\"serverN\":\"S1\",\"serverip\":\"127.0.0.1\"";

  @Test
  void getInstancesListsTheLocalJvmsOnlyForJava() throws Exception {
    // The started target JVM must appear in the list, with this process's user as its owner.
    long target = startTarget();
    JsonObject reply = JsonParser.parseString(post("/actions/getInstances", "{" + SERVER + ",\"allowedAgentTypesForDiagTool\":\"JAVA,NODEJS\"}").body()).getAsJsonObject();
    assertEquals("Success", reply.get("status").getAsString());
    // The service runs inside this JVM, so its pid is this process's pid and must also be listed.
    String service = String.valueOf(ProcessHandle.current().pid());
    boolean foundTarget = false, foundService = false;
    for (JsonElement element : reply.getAsJsonArray("data")) {
      JsonObject instance = element.getAsJsonObject();
      if (instance.get("pid").getAsString().equals(String.valueOf(target))) {
        foundTarget = instance.get("instance").getAsString().startsWith(TargetApp.class.getName()); // a number is added to repeated names
        assertEquals(System.getProperty("user.name"), instance.get("owner").getAsString());
      }
      foundService |= instance.get("pid").getAsString().equals(service);
    }
    // Both flags are checked in one assertion, so a failure prints the whole reply.
    assertTrue(foundTarget && foundService, reply.toString());

    // Without JAVA among the allowed types, no instance is reported, and the reply is an Error
    // status with a message.
    JsonObject noJava = JsonParser.parseString(post("/actions/getInstances", "{" + SERVER + ",\"allowedAgentTypesForDiagTool\":\"NODEJS\"}").body()).getAsJsonObject();
    assertEquals("Error", noJava.get("status").getAsString());
    assertEquals("No Instance found.", noJava.get("message").getAsString());
    // When the key is missing altogether, the reply is still 200, with an empty body rather than
    // an error object.
    HttpResponse<String> noTypes = post("/actions/getInstances", "{" + SERVER + "}");
    assertEquals(200, noTypes.statusCode());
    assertEquals("", noTypes.body());
  }

  @Test
  void deleteAllRemovesTheLocalCopiesAndRecordsOfTheNode() throws Exception {
    // Query string naming the Tomcat node. Only clusterNodeName changes between the records below.
    String node = "?protocol=http&tomcatIP=127.0.0.1&tomcatPort=8080&clusterNodeName=nodeT";
    JsonObject record = TcpDumpTest.takeAndWait(93, "lo", "/tmp", node);
    File copy = new File(record.get("dorrerioServerPath").getAsString(), record.get("fileName").getAsString());
    assertTrue(copy.isFile());
    JsonObject noNode = TcpDumpTest.takeAndWait(93, "lo", "/tmp", ""); // as the Alert Manager's records, it has no nodeName
    File noNodeCopy = new File(noNode.get("dorrerioServerPath").getAsString(), noNode.get("fileName").getAsString());
    JsonObject other = TcpDumpTest.takeAndWait(93, "lo", "/tmp", node.replace("nodeT", "nodeO"));
    String ids = "[\"" + record.get("ID").getAsString() + "\",\"" + noNode.get("ID").getAsString() + "\",\"000000000000000000000000\"]";

    // The other node's ID is added only for this first call. Its record survives because deletion
    // is limited to nodeT and to records with no node name, as the checks that follow show.
    JsonObject deleted = JsonParser.parseString(post("/actions/deleteAll?clusterNodeName=nodeT", "{\"masterTr\":\"93\",\"idList\":" + ids.replace("]", ",\"" + other.get("ID").getAsString() + "\"]") + "}").body()).getAsJsonObject();
    assertEquals("SUCCESS", deleted.get("status").getAsString(), deleted.toString());
    assertEquals("All records deleted successfully", deleted.get("msg").getAsString());
    assertFalse(copy.exists() || noNodeCopy.exists());
    // Listing run 93 afterwards must show the nodeO record as the only one left.
    JsonArray kept = JsonParser.parseString(post("/tcpDump/view", "{\"tr\":93,\"masterTR\":93}").body()).getAsJsonArray();
    assertEquals(1, kept.size());
    assertEquals(other.get("ID"), kept.get(0).getAsJsonObject().get("ID"));

    // Repeating the call with IDs that were already deleted finds nothing and reports FAIL rather
    // than success.
    JsonObject none = JsonParser.parseString(post("/actions/deleteAll?clusterNodeName=nodeT", "{\"masterTr\":\"93\",\"idList\":" + ids + "}").body()).getAsJsonObject();
    assertEquals("FAIL", none.get("status").getAsString());
    assertTrue(none.get("msg").getAsString().startsWith("No objects found"));
  }

  @AfterAll
  static void removeRecordsAndFiles() throws Exception {
    // Removes the tcpdump records and copied files that the helper left under run 93.
    TcpDumpTest.removeTestRun(93);
  }
}
