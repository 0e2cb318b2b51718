package com.dorrerio.diagnosticTools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pac1.Bean.DCInfoDTO;

/** Diagnostics through the application agent (the collector stand-in), and triggered by the Alert Manager. */
class AppAgentAndAlertTest extends ServiceTestBase {

  static final int TR = 4311;
  static final String INSTANCE = TargetApp.class.getName();
  static final LinkedBlockingQueue<String> callbacks = new LinkedBlockingQueue<>();
  static HttpServer listener;

  @BeforeAll
  static void startTargetAndListener() throws Exception {
    startTarget();
    listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    listener.createContext("/alert", exchange -> {
      callbacks.add(new String(exchange.getRequestBody().readAllBytes()));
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
    new File(WORK, "configdb/DiagnosticsToolRecords_" + DCInfoDTO.getInstance().getMasterTr() + ".json").delete();
    try (Stream<java.nio.file.Path> files = Files.walk(new File(WORK, "logs/TR" + TR).toPath())) {
      files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
  }

  static String body(String type, String instance) {
    return "{\"type\":\"" + type + "\",\"tr\":" + TR + ",\"masterTR\":" + TR + ",\"tier\":\"T1\",\"serverN\":\"S1\",\"serverip\":\"127.0.0.1\","
        + "\"instance\":\"" + instance + "\",\"pid\":\"1\",\"user\":\"test\",\"machineType\":\"Linux\",\"agentType\":\"Java\",\"appAgentEnabled\":true}";
  }

  /** The records of the list once none is in progress. */
  static JsonArray settled(String list, String type, int tr, int count) throws Exception {
    JsonArray records = new JsonArray();
    for (int i = 0; i < 60; i++) {
      records = JsonParser.parseString(post(list, "{\"type\":\"" + type + "\",\"tr\":" + tr + ",\"masterTR\":" + tr + "}").body()).getAsJsonArray();
      boolean running = false;
      for (JsonElement r : records)
        running |= r.getAsJsonObject().get("mStatus").getAsString().equals("In Progress");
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
    throw new AssertionError("no record of " + instance + " in " + records);
  }

  @Test
  void dumpsGoThroughTheAgentInsideTheJvmAndAnUnknownInstanceIsAnError() throws Exception {
    post("/threadDump/take", body("ThreadDump", INSTANCE));
    post("/threadDump/take", body("ThreadDump", "NoSuchInstance"));
    post("/heapDump/take", body("HeapDump", INSTANCE));
    JsonArray dumps = settled("/threadDump/view", "ThreadDump", TR, 2);
    JsonObject dump = byInstance(dumps, INSTANCE);
    assertEquals("Completed", dump.get("mStatus").getAsString());
    assertTrue(new File(dump.get("filePath").getAsString()).length() > 0, dump.toString());
    JsonObject error = byInstance(dumps, "NoSuchInstance");
    assertEquals("Error", error.get("mStatus").getAsString());
    assertTrue(error.get("logs").toString().contains("NoSuchInstance not found"), error.toString());

    JsonObject heap = byInstance(settled("/heapDump/list", "HeapDump", TR, 1), INSTANCE);
    assertEquals("Completed", heap.get("mStatus").getAsString());
    assertTrue(heap.get("fileSize").getAsLong() > 0, heap.toString());
    assertTrue(new File(heap.get("dorrerioServerPath").getAsString(), heap.get("fileName").getAsString()).isFile());
  }

  @Test
  void alertTakesTheDumpOfTheTaggedJvmAndCallsBackOrRefusesTagsInAnotherOrder() throws Exception {
    String url = "http://127.0.0.1:" + listener.getAddress().getPort() + "/alert";
    String[] keys = {"Tier", "Server", "Instance"};
    String[] values = {"T1", InetAddress.getLocalHost().getHostName(), INSTANCE};
    String tags = "";
    for (int i = 0; i < 3; i++)
      tags += (i > 0 ? "," : "") + "{\"key\":\"" + keys[i] + "\",\"value\":\"" + values[i] + "\"}";
    String alert = "{\"triggeredBy\":\"Alert Manager\",\"alertId\":\"A1\",\"url\":\"" + url + "\",\"tr\":" + TR + ",\"subject\":{\"tags\":[" + tags + "]}}";

    JsonObject reply = JsonParser.parseString(post("/threadDump/take", alert).body()).getAsJsonObject();
    assertEquals(200, reply.getAsJsonObject("status").get("code").getAsInt(), reply.toString());
    String callback = callbacks.poll(30, TimeUnit.SECONDS);
    assertEquals("{\"alertId\":\"A1\",\"msg\":\"Total 1 out of 1 ThreadDump is completed.\",\"status\":\"Success\"}", callback);

    String swapped = alert.replace("\"key\":\"Tier\"", "\"key\":\"X\"").replace("\"key\":\"Server\"", "\"key\":\"Tier\"").replace("\"key\":\"X\"", "\"key\":\"Server\"");
    reply = JsonParser.parseString(post("/threadDump/take", swapped.replace("A1", "A2")).body()).getAsJsonObject();
    assertEquals(500, reply.getAsJsonObject("status").get("code").getAsInt(), reply.toString());
    assertEquals(null, callbacks.poll(2, TimeUnit.SECONDS));
  }
}
