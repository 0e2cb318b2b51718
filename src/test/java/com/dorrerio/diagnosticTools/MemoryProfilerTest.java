/*
 * Starts memory and mutex-lock profiler sessions on a target that runs churn and contend, then
 * reads back the session data the server assembles from the profiler's files. startAndList starts
 * a session under run 7 and returns its newest record from /list. readWhenWritten polls
 * readSessionResponse until the wanted key appears, and write places hand-made session files where
 * the server reads them. Each test deletes its session, which also removes the session's files.
 */
package com.dorrerio.diagnosticTools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MemoryProfilerTest extends ServiceTestBase {

  /**
   * Sessions address the target by this name, its main class.
   */
  private static final String INSTANCE = TargetApp.class.getName();

  @BeforeAll
  static void startProfiledTarget() throws Exception {
    // churn and contend make the target allocate and compete for a lock, so both profilers have
    // something to record.
    startTarget("churn", "contend");
  }

  private static String body(String type, String instance, String duration) {
    // The configuration limits the profilers to the top 5 classes and the top 5 locks; a start
    // without it is not sent.
    return "{\"type\":\"" + type + "\",\"tr\":7,\"masterTR\":7,\"tier\":\"T\",\"serverN\":\"S\",\"instance\":\"" + instance
        + "\",\"user\":\"u\",\"duration\":\"" + duration + "\",\"configuration\":\"topNClassToInstrument=5;topNmutexlocks=5\"}";
  }

  /** Starts a session of the type on the target and returns its record from /list. */
  private static JsonObject startAndList(String type, String duration) throws Exception {
    String body = body(type, INSTANCE, duration);
    assertEquals("SUCCESS", json(post("/memoryProfiler/start", body).body()).get("status").getAsString());
    JsonObject record = null;
    // Takes the newest record of the type by startTS, as records of earlier run 7 sessions may
    // still be listed.
    for (JsonElement each : JsonParser.parseString(post("/memoryProfiler/list", body).body()).getAsJsonArray())
      if (each.getAsJsonObject().get("type").getAsString().equals(type)
          && (record == null || each.getAsJsonObject().get("startTS").getAsLong() > record.get("startTS").getAsLong()))
        record = each.getAsJsonObject();
    assertEquals("In Progress", record.get("mStatus").getAsString());
    // The name begins with tier, server and instance joined by underscores, here T_S_ and the
    // class name.
    assertTrue(record.get("name").getAsString().startsWith("T_S_" + INSTANCE + "_"), record.toString());
    return record;
  }

  /** The session's data, once the profiler has written the files of the session. */
  private static JsonObject readWhenWritten(JsonObject record, String key) throws Exception {
    // Polls every 200 ms for up to 20 seconds, since the data appear only once the profiler has
    // written them.
    for (int i = 0; i < 100; i++) {
      JsonObject read = json(post("/memoryProfiler/readSessionResponse", record.toString()).body());
      if (read.has(key))
        return read;
      Thread.sleep(200);
    }
    throw new AssertionError("no session data for " + record);
  }

  private static File write(JsonObject record, String folder, String prefix, String suffix, String text) throws Exception {
    // For example, partition P and name N give
    // logs/TR7/P/server_logs/mutex_profiler/T/S/<instance>/MutexProfiling_01_N.json.
    File file = new File(WORK, "logs/TR7/" + record.get("partition").getAsLong() + "/server_logs/" + folder + "/T/S/" + record.get("instance").getAsString()
        + "/" + prefix + record.get("name").getAsString() + suffix);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
    return file;
  }

  private static JsonObject json(String text) {
    return JsonParser.parseString(text).getAsJsonObject();
  }

  @Test
  void memorySessionRecordsTheTargetsAllocationsThenDeleteRemovesThem() throws Exception {
    // An instance with no running JVM is answered with a WARNING that names it.
    JsonObject refused = json(post("/memoryProfiler/start", body("MemoryProfiler", "NoSuchJvm", "3")).body());
    assertEquals("WARNING", refused.get("status").getAsString());
    assertTrue(refused.get("msg").getAsString().contains("NoSuchJvm"), refused.toString());
    // a request that cannot be built (here: no configuration) is not sent, so no session starts
    JsonObject unsent = json(post("/memoryProfiler/start", body("MemoryProfiler", INSTANCE, "3").replaceAll(",\"configuration\":\"[^\"]*\"", "")).body());
    assertEquals("WARNING", unsent.get("status").getAsString(), unsent.toString());

    JsonObject record = startAndList("MemoryProfiler", "3");
    JsonObject read = readWhenWritten(record, "profiler_data");
    JsonObject profiler = read.getAsJsonArray("profiler_data").get(0).getAsJsonObject();
    assertTrue(profiler.getAsJsonObject("topNClasses").has("[B"), profiler.toString()); // the target's byte arrays
    // 64 << 20 is 64 MiB; the assertion expects the target's maximum heap to be no larger.
    assertTrue(profiler.get("usedHeapBefore").getAsLong() > 0 && profiler.get("heapMaxSize").getAsLong() <= 64 << 20, profiler.toString());
    JsonObject traces = profiler.getAsJsonObject("stackTraceElemetMap");
    // The first frame of trace 1; the properties file maps the same key to a text that starts with
    // it.
    String top = traces.getAsJsonArray("1").get(0).getAsString();
    assertTrue(traces.toString().contains(INSTANCE + ".main(line:"), traces.toString());
    assertTrue(read.getAsJsonObject("properties_file").get("1").getAsString().startsWith(top));
    assertEquals(record.get("name"), read.getAsJsonObject("leaks_data").get("sessionname"));

    JsonObject outside = record.deepCopy();
    // A name that climbs out of the session folder must be refused with HTTP 400.
    outside.addProperty("name", "../../../../../x");
    assertEquals(400, post("/memoryProfiler/readSessionResponse", outside.toString()).statusCode());

    assertEquals("SUCCESS", json(post("/memoryProfiler/delete", record.toString()).body()).get("status").getAsString());
    // After the delete, the session data come back empty.
    assertEquals("{}", post("/memoryProfiler/readSessionResponse", record.toString()).body());
    assertFalse(post("/memoryProfiler/list", record.toString()).body().contains(record.get("ID").getAsString()));
  }

  @Test
  void mutexSessionRecordsTheTargetsContendedLock() throws Exception {
    JsonObject record = startAndList("MutexLockProfiler", "3");
    JsonObject read = readWhenWritten(record, "lock_data");
    JsonObject contended = null;
    // Picks the lock whose per-thread map includes contender-1.
    for (var lock : read.getAsJsonObject("lock_data").getAsJsonObject("lockmap").entrySet())
      if (lock.getValue().getAsJsonObject().getAsJsonObject("threadbean").has("contender-1"))
        contended = lock.getValue().getAsJsonObject();
    // The contended lock is a plain Object that both contender threads appear under.
    assertTrue(contended.get("id").getAsString().startsWith("java.lang.Object@") && contended.getAsJsonObject("threadbean").has("contender-2"), read.toString());
    assertTrue(contended.get("totalBlockTime").getAsLong() > 0, contended.toString());
    // The key of contender-1's stack trace is a hash that the properties file resolves to the
    // frame in hold.
    String hash = contended.getAsJsonObject("threadbean").getAsJsonObject("contender-1").getAsJsonObject("stacktracebean").keySet().iterator().next();
    assertTrue(read.getAsJsonObject("properties_file").get(hash).getAsString().startsWith(INSTANCE + ".hold(line:"), read.toString());
    // blockedLock_data is keyed by the blocked thread, and contender-2 is expected among the
    // blocking threads.
    assertTrue(read.getAsJsonObject("blockedLock_data").has("contender-1"));
    assertTrue(read.getAsJsonObject("lock_data").getAsJsonObject("blockingThreads").has("contender-2"));
    assertEquals("SUCCESS", json(post("/memoryProfiler/delete", record.toString()).body()).get("status").getAsString());
  }

  @Test
  void mutexSessionGivesEachThreadItsOwnFiguresPerLockAndTheirSum() throws Exception {
    // A 60 s session is still running, so the files written here are read as they stand.
    JsonObject record = startAndList("MutexLockProfiler", "60"); // files written by hand before the session ends
    // t1 waits on A and B, t2 only on A; the lock totals are not any one thread's figures
    File locks = write(record, "mutex_profiler", "MutexProfiling_01_", ".json", "{\"sessionname\":\"s\",\"lockmap\":{"
        + "\"A\":{\"count\":4,\"totalBlockTime\":40,\"totalWaitTime\":100,\"threadbean\":{"
        + "\"t1\":{\"count\":2,\"totalBlockTime\":20,\"totalWaitTime\":10},\"t2\":{\"count\":2,\"totalBlockTime\":20,\"totalWaitTime\":90}}},"
        + "\"B\":{\"count\":3,\"totalBlockTime\":30,\"totalWaitTime\":20,\"threadbean\":{\"t1\":{\"count\":3,\"totalBlockTime\":30,\"totalWaitTime\":20}}}}}");
    File traces = write(record, "mutex_profiler", "MutexProfiling_02_", ".properties", "sessionName=s\n");

    JsonObject read = json(post("/memoryProfiler/readSessionResponse", record.toString()).body());
    assertEquals(100, read.getAsJsonObject("lock_data").getAsJsonObject("lockmap").getAsJsonObject("A").get("totalWaitTime").getAsLong());
    assertEquals("s", read.getAsJsonObject("properties_file").get("sessionName").getAsString());
    JsonObject blocked = read.getAsJsonObject("blockedLock_data");
    JsonObject t1 = blocked.getAsJsonObject("t1");
    // t1's own figures summed over A and B: count 2+3=5, block 20+30=50, wait 10+20=30, unlike
    // lock A's totals of 4, 40 and 100.
    assertEquals("5 50 30", t1.get("count") + " " + t1.get("totalBlockTime") + " " + t1.get("totalWaitTime"));
    assertEquals("2 20 10", figures(t1, "A"));
    assertEquals("3 30 20", figures(t1, "B"));
    JsonObject t2 = blocked.getAsJsonObject("t2");
    // t2 waited only on A, so its sum equals its share of A.
    assertEquals("2 20 90", t2.get("count") + " " + t2.get("totalBlockTime") + " " + t2.get("totalWaitTime"));
    assertEquals("2 20 90", figures(t2, "A"));

    assertEquals("SUCCESS", json(post("/memoryProfiler/delete", record.toString()).body()).get("status").getAsString());
    // The delete removes the hand-written files too.
    assertFalse(locks.exists() || traces.exists());
  }

  private static String figures(JsonObject thread, String lock) {
    // Under each thread in blockedLock_data, the lock's entry holds that thread's own figures for
    // the lock.
    JsonObject child = thread.getAsJsonObject("threadbean").getAsJsonObject(lock);
    return child.get("count") + " " + child.get("totalBlockTime") + " " + child.get("totalWaitTime");
  }
}
