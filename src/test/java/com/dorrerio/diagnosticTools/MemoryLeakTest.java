/*
 * Runs the memory leak endpoint against a target started with grow and checks the class histograms
 * it compares between runs. Without a file name, start takes a first histogram; given the file
 * name and time of an earlier run, it compares against that histogram. Every histogram file a
 * reply names is kept in written and deleted after all tests.
 */
package com.dorrerio.diagnosticTools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MemoryLeakTest extends ServiceTestBase {

  /**
   * Shared by both tests; the target is started once for the class.
   */
  private static String pid;
  private static final List<File> written = new ArrayList<>();

  @BeforeAll
  static void target() throws Exception {
    pid = String.valueOf(startTarget("grow"));
  }

  @AfterAll
  static void deleteHistograms() {
    written.forEach(File::delete);
  }

  private static JsonObject start(String pid, String fileName, long firstExecutionTime) throws Exception {
    String body = "{\"tr\":1,\"tier\":\"T\",\"serverN\":\"S\",\"serverip\":\"127.0.0.1\",\"instance\":\"TargetApp\",\"user\":\"u\",\"pid\":\"" + pid + "\""
        + (fileName == null ? "" : ",\"fileName\":\"" + fileName + "\"") + "}";
    // firstExecutionTime goes in the query string and the rest in the JSON body; 0 marks a run
    // with no earlier histogram.
    JsonObject reply = JsonParser.parseString(post("/memoryLeak/start?firstExecutionTime=" + firstExecutionTime, body).body()).getAsJsonObject();
    // Added before any assertion, so the file is deleted even when the test fails.
    written.add(new File(reply.get("fileName").getAsString()));
    return reply;
  }

  private static JsonObject row(JsonObject reply, String objName) {
    for (JsonElement row : reply.getAsJsonArray("listData"))
      if (row.getAsJsonObject().get("objName").getAsString().equals(objName))
        return row.getAsJsonObject();
    throw new AssertionError(objName + " not in " + reply);
  }

  @Test
  void secondRunShowsWhatTheTargetAllocatedAndADeadPidGivesTheAgentsErrorAndSoDoesTheRunAfter() throws Exception {
    JsonObject first = start(pid, null, 0);
    assertEquals("", first.get("errorMsg").getAsString());
    JsonObject bytes = row(first, "[B");
    // The histogram's JVM name [B is shown as byte[].
    assertEquals("byte[]", bytes.get("objectNameChanged").getAsString());
    assertTrue(bytes.get("heapPct").getAsDouble() > 0 && bytes.get("heapPct").getAsDouble() < 100, bytes.toString());
    Thread.sleep(1000);
    // Passing the first run's file and time makes this run compare against it.
    JsonObject second = start(pid, first.get("fileName").getAsString(), first.get("firstExecutionTime").getAsLong());
    assertTrue(row(second, "[B").get("deltaCount").getAsLong() > 0, second.toString());
    assertTrue(row(second, "[B").get("growthRate").getAsDouble() > 0, second.toString());

    Process ended = new ProcessBuilder("true").start();
    ended.waitFor();
    JsonObject dead = start(String.valueOf(ended.pid()), null, 0);
    assertEquals(0, dead.getAsJsonArray("listData").size());
    assertTrue(dead.get("errorMsg").getAsString().startsWith("Error"), dead.toString());
    assertTrue(dead.get("errorMsg").getAsString().contains("No such process"), dead.toString());
    // the next run, with that error as its first histogram, fails and says so
    JsonObject next = start(pid, dead.get("fileName").getAsString(), dead.get("firstExecutionTime").getAsLong());
    assertEquals(0, next.getAsJsonArray("listData").size());
    assertTrue(next.get("errorMsg").getAsString().startsWith("Error in memory leak analysis"), next.toString());
  }

  @Test
  void growthIsTheDifferenceToTheFirstHistogramPerSecond() throws Exception {
    File first = new File(WORK, "webapps/netstorm/temp/first-histogram.info");
    // A histogram in jmap's layout: [B with 10 instances taking 1024 bytes, i.e. 1 KB, and a class
    // the target never has.
    Files.writeString(first.toPath(), "num #instances #bytes class name\n1: 10 1024 [B\n2: 1 16 NoLongerThere\nTotal 11 1040\n");
    // Set 1.5 s back, so the growth rate has a known, non-zero time base.
    long firstTime = System.currentTimeMillis() - 1500;
    JsonObject reply = start(pid, first.getPath(), firstTime);
    written.add(first);
    // The time between the two histograms, for example 1600 ms.
    long elapsed = reply.get("firstExecutionTime").getAsLong() - firstTime;

    JsonObject bytes = row(reply, "[B");
    assertEquals(bytes.get("objCount").getAsLong() - 10, bytes.get("deltaCount").getAsLong());
    double deltaKb = bytes.get("deltaSizeInUnit").getAsDouble();
    // The assertion takes memorySizeInUnit as MB and deltaSizeInUnit as KB: ×1024 gives KB, less
    // the first histogram's 1 KB, and 0.6 allows for rounding.
    assertEquals(bytes.get("memorySizeInUnit").getAsDouble() * 1024 - 1, deltaKb, 0.6);
    // KB per second: for example, 512 KB grown over 1600 ms gives 320.
    assertEquals(deltaKb * 1000 / elapsed, bytes.get("growthRate").getAsDouble(), 0.01, deltaKb + " KB in " + elapsed + " ms");
    // a class the first histogram did not have shows no growth
    assertEquals(0, row(reply, "java.lang.Class").get("deltaCount").getAsLong());
    assertEquals(0.0, row(reply, "java.lang.Class").get("growthRate").getAsDouble());
  }
}
