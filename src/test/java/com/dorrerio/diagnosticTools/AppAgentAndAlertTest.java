/*
 * Runs dumps through the application agent and through Alert Manager requests against the
 * in-process service. A local HTTP listener on a free port queues the body of each callback, and
 * the alert tests poll that queue with timeouts. Records land under test run 4311. Cleanup removes
 * that run's records file, the alert records filed under the master test run, and the run's log
 * folder.
 */
package com.dorrerio.diagnosticTools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.diagnosticTools.services.DiagnosticRecordsService;
import com.dorrerio.diagnosticTools.services.impl.JFRManager;
import com.dorrerio.diagnosticTools.services.impl.JFRStatusUpdater;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pac1.Bean.DCInfoDTO;

/** Diagnostics through the application agent (the collector stand-in), and triggered by the Alert Manager. */
class AppAgentAndAlertTest extends ServiceTestBase {

  /**
   * Test run used in every body. Its records, alert records and log folder are all removed after
   * the tests.
   */
  static final int TR = 4311;
  /**
   * The instance name expected to resolve to the target JVM started before the tests.
   */
  static final String INSTANCE = TargetApp.class.getName();
  /**
   * Holds callback bodies in arrival order. Polling with a timeout lets a test wait for a
   * callback, or show that none came.
   */
  static final LinkedBlockingQueue<String> callbacks = new LinkedBlockingQueue<>();
  static HttpServer listener;

  @BeforeAll
  static void startTargetAndListener() throws Exception {
    startTarget();
    // Port 0 picks a free port, and alert() reads the real port for the callback url.
    listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    listener.createContext("/alert", exchange -> {
      callbacks.add(new String(exchange.getRequestBody().readAllBytes()));
      // The length 2 matches the two bytes of "ok" written next.
      exchange.sendResponseHeaders(200, 2);
      exchange.getResponseBody().write("ok".getBytes());
      exchange.close();
    });
    listener.start();
  }

  @AfterAll
  static void cleanUp() throws Exception {
    listener.stop(0);
    new File(WORK, "configdb/DiagnosticsToolRecords_" + TR + ".json").delete();
    CrudRepository store = DBManagerFactory.getDBManagerInstance().getRepository();
    // Alert-triggered records are stored in the master test run's collection. They are found there
    // by their tr field and deleted one by one by object ID.
    String alerts = "DiagnosticsToolRecords_" + DCInfoDTO.getInstance().getMasterTr();
    for (Object record : store.findByFilter(alerts, "{\"tr\":" + TR + "}", null))
      store.deleteById(alerts, DiagnosticRecordsService.getOID((JSONObject) record), null);
    // Sorting in reverse puts the deepest paths first, so each folder is already empty when its
    // turn comes.
    try (Stream<java.nio.file.Path> files = Files.walk(new File(WORK, "logs/TR" + TR).toPath())) {
      files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
  }

  /**
   * Builds the body for a take call. Only type and instance change between calls. The pid is a
   * fixed 1 for every call, so only the instance name tells the target and the unknown instance
   * apart.
   */
  static String body(String type, String instance) {
    return "{\"type\":\"" + type + "\",\"tr\":" + TR + ",\"masterTR\":" + TR + ",\"tier\":\"T1\",\"serverN\":\"S1\",\"serverip\":\"127.0.0.1\","
        + "\"instance\":\"" + instance + "\",\"pid\":\"1\",\"user\":\"test\",\"machineType\":\"Linux\",\"agentType\":\"Java\",\"appAgentEnabled\":true}";
  }

  /** The records of the list once none is in progress. */
  static JsonArray settled(String list, String type, int tr, int count) throws Exception {
    JsonArray records = new JsonArray();
    // Polls up to 60 times, half a second apart, about 30 seconds in all. If the records never
    // settle, it returns what the last poll saw.
    for (int i = 0; i < 60; i++) {
      records = JsonParser.parseString(post(list, "{\"type\":\"" + type + "\",\"tr\":" + tr + ",\"masterTR\":" + tr + "}").body()).getAsJsonArray();
      boolean running = false;
      for (JsonElement r : records)
        running |= r.getAsJsonObject().get("mStatus").getAsString().equals("In Progress");
      // For example, with count 2, one finished record and one running record mean another poll.
      if (records.size() >= count && !running)
        break;
      Thread.sleep(500);
    }
    return records;
  }

  static JsonObject byInstance(JsonArray records, String instance) {
    for (JsonElement r : records)
      if (r.getAsJsonObject().get("instance").getAsString().equals(instance))
        return r.getAsJsonObject();
    // Failing here, with the whole list in the message, stops a missing record from turning into a
    // null pointer later.
    throw new AssertionError("no record of " + instance + " in " + records);
  }

  @Test
  void dumpsGoThroughTheAgentInsideTheJvmAndAnUnknownInstanceIsAnError() throws Exception {
    // The unknown instance is requested next to the real one, so two thread dump records are
    // awaited.
    post("/threadDump/take", body("ThreadDump", INSTANCE));
    post("/threadDump/take", body("ThreadDump", "NoSuchInstance"));
    post("/heapDump/take", body("HeapDump", INSTANCE));
    JsonArray dumps = settled("/threadDump/view", "ThreadDump", TR, 2);
    JsonObject dump = byInstance(dumps, INSTANCE);
    assertEquals("Completed", dump.get("mStatus").getAsString());
    // A non-empty file proves the dump was written, not only that the status was set.
    assertTrue(new File(dump.get("filePath").getAsString()).length() > 0, dump.toString());
    JsonObject error = byInstance(dumps, "NoSuchInstance");
    assertEquals("Error", error.get("mStatus").getAsString());
    // The unknown instance must end as an Error whose logs name it.
    assertTrue(error.get("logs").toString().contains("NoSuchInstance not found"), error.toString());

    // The heap dump waits on its own list, after the thread dumps have settled.
    JsonObject heap = byInstance(settled("/heapDump/list", "HeapDump", TR, 1), INSTANCE);
    assertEquals("Completed", heap.get("mStatus").getAsString());
    assertTrue(heap.get("fileSize").getAsLong() > 0, heap.toString());
    assertTrue(new File(heap.get("dorrerioServerPath").getAsString(), heap.get("fileName").getAsString()).isFile());
  }

  static String alert(String id, String tierKey, String serverKey) throws Exception {
    // The callback url points at the local listener, and the tier and server tag keys are
    // parameters so a test can swap them. The server value is this host's name.
    return "{\"triggeredBy\":\"Alert Manager\",\"alertId\":\"" + id + "\",\"url\":\"http://127.0.0.1:" + listener.getAddress().getPort()
        + "/alert\",\"tr\":" + TR + ",\"duration\":\"60s\",\"subject\":{\"tags\":[{\"key\":\"" + tierKey + "\",\"value\":\"T1\"},{\"key\":\""
        + serverKey + "\",\"value\":\"" + InetAddress.getLocalHost().getHostName() + "\"},{\"key\":\"Instance\",\"value\":\"" + INSTANCE + "\"}]}}";
  }

  @Test
  void alertTakesTheDumpOfTheTaggedJvmAndCallsBackOrRefusesTagsInAnotherOrder() throws Exception {
    // With Tier before Server, the dump runs. Exactly one success callback, with these three
    // fields in this order, must reach the listener within 30 seconds.
    JsonObject reply = JsonParser.parseString(post("/threadDump/take", alert("A1", "Tier", "Server")).body()).getAsJsonObject();
    assertEquals(200, reply.getAsJsonObject("status").get("code").getAsInt(), reply.toString());
    assertEquals("{\"alertId\":\"A1\",\"msg\":\"Total 1 out of 1 ThreadDump is completed.\",\"status\":\"Success\"}", callbacks.poll(30, TimeUnit.SECONDS));

    // The same tags with the keys swapped: the service answers 500, and the two-second poll
    // confirms that no callback was sent.
    reply = JsonParser.parseString(post("/threadDump/take", alert("A2", "Server", "Tier")).body()).getAsJsonObject();
    assertEquals(500, reply.getAsJsonObject("status").get("code").getAsInt(), reply.toString());
    assertNull(callbacks.poll(2, TimeUnit.SECONDS));
  }

  @Test
  void alertRecordingCallsBackOnceItIsCopied() throws Exception {
    // Starting a recording from an alert returns the record ID, which is used to find its updater.
    JsonObject started = JsonParser.parseString(post("/jfr/start", alert("J1", "Tier", "Server")).body()).getAsJsonObject();
    assertEquals("SUCCESS", started.get("status").getAsString(), started.toString());
    String id = started.get("ID").getAsString();
    // the updater waits a minute before it copies: shortened here
    Field wait = JFRStatusUpdater.class.getDeclaredField("copyWaitInterval");
    // The private field belongs to the updater registered under the record ID in jfrManagerMap. It
    // has to be changed before stop, or the callback could miss the 60-second poll below.
    wait.setAccessible(true);
    wait.set(JFRManager.jfrManagerMap.get(id), 100);
    // Stop is addressed to the master test run, where alert records live, together with the record
    // ID.
    post("/jfr/stop", "{\"masterTR\":" + DCInfoDTO.getInstance().getMasterTr() + ",\"ID\":\"" + id + "\"}");
    // Success is reported only once the recording has been copied, through a callback shaped like
    // the thread dump callback.
    assertEquals("{\"alertId\":\"J1\",\"msg\":\"Java Flight Recording completed successfully.\",\"status\":\"Success\"}", callbacks.poll(60, TimeUnit.SECONDS));
  }
}
