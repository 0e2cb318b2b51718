package com.dorrerio.diagnosticTools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class MemoryProfilerTest extends ServiceTestBase {

  /** Starts a session of the type and returns its record from /list. */
  private static JsonObject startAndList(String type, String instance) throws Exception {
    String body = "{\"type\":\"" + type + "\",\"tr\":7,\"masterTR\":7,\"tier\":\"T\",\"serverN\":\"S\",\"instance\":\"" + instance
        + "\",\"user\":\"u\",\"duration\":\"60\",\"configuration\":\"topN=10;durTop=5;type=1\"}";
    assertEquals("SUCCESS", json(post("/memoryProfiler/start", body).body()).get("status").getAsString());
    JsonObject record = null;
    for (JsonElement each : JsonParser.parseString(post("/memoryProfiler/list", body).body()).getAsJsonArray())
      if (each.getAsJsonObject().get("instance").getAsString().equals(instance))
        record = each.getAsJsonObject();
    assertEquals("In Progress", record.get("mStatus").getAsString());
    assertTrue(record.get("name").getAsString().startsWith("T_S_" + instance + "_"), record.toString());
    return record;
  }

  private static File write(JsonObject record, String folder, String prefix, String suffix, String text) throws Exception {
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
  void memorySessionIsStartedListedReadAndDeleted() throws Exception {
    JsonObject record = startAndList("MemoryProfiler", "MemApp");
    File profile = write(record, "memory_profiler", "MemoryProfiling_01_", ".json", "{\"name\":\"s\",\"heapMaxSize\":67108864,\"allClasses\":{\"java.lang.String\":12},"
        + "\"topNClasses\":{\"java.lang.String\":{\"count\":12,\"size\":288}},\"stackTraceElemetMap\":{\"1\":[\"Main.main(Main.java:3)\"]},"
        + "\"stackTraceSizeCountMap\":{\"1\":{\"count\":12,\"size\":288}}}");
    File traces = write(record, "memory_profiler", "MemoryProfiling_02_", ".properties", "1=Main.main(Main.java:3)\n");
    File leaks = write(record, "memory_profiler", "MemoryProfiling_03_", ".json", "{\"sessionname\":\"s\",\"topNMemoryleakClass\":{\"java.lang.String\":{\"growth\":4}}}");

    JsonObject read = json(post("/memoryProfiler/readSessionResponse", record.toString()).body());
    JsonObject profiler = read.getAsJsonArray("profiler_data").get(0).getAsJsonObject();
    assertEquals(67108864, profiler.get("heapMaxSize").getAsLong());
    assertEquals(288, profiler.getAsJsonObject("topNClasses").getAsJsonObject("java.lang.String").get("size").getAsInt());
    assertEquals("Main.main(Main.java:3)", profiler.getAsJsonObject("stackTraceElemetMap").getAsJsonArray("1").get(0).getAsString());
    assertEquals(4, read.getAsJsonObject("leaks_data").getAsJsonObject("topNMemoryleakClass").getAsJsonObject("java.lang.String").get("growth").getAsInt());
    assertEquals("Main.main(Main.java:3)", read.getAsJsonObject("properties_file").get("1").getAsString());

    JsonObject outside = record.deepCopy();
    outside.addProperty("name", "../../../../../x");
    assertEquals(400, post("/memoryProfiler/readSessionResponse", outside.toString()).statusCode());

    assertEquals("SUCCESS", json(post("/memoryProfiler/delete", record.toString()).body()).get("status").getAsString());
    assertFalse(profile.exists() || traces.exists() || leaks.exists());
    assertFalse(post("/memoryProfiler/list", record.toString()).body().contains(record.get("ID").getAsString()));
  }

  @Test
  void mutexSessionGivesEachThreadItsOwnFiguresPerLockAndTheirSum() throws Exception {
    JsonObject record = startAndList("MutexLockProfiler", "LockApp");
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
    assertEquals("5 50 30", t1.get("count") + " " + t1.get("totalBlockTime") + " " + t1.get("totalWaitTime"));
    assertEquals("2 20 10", figures(t1, "A"));
    assertEquals("3 30 20", figures(t1, "B"));
    JsonObject t2 = blocked.getAsJsonObject("t2");
    assertEquals("2 20 90", t2.get("count") + " " + t2.get("totalBlockTime") + " " + t2.get("totalWaitTime"));
    assertEquals("2 20 90", figures(t2, "A"));

    assertEquals("SUCCESS", json(post("/memoryProfiler/delete", record.toString()).body()).get("status").getAsString());
    assertFalse(locks.exists() || traces.exists());
  }

  private static String figures(JsonObject thread, String lock) {
    JsonObject child = thread.getAsJsonObject("threadbean").getAsJsonObject(lock);
    return child.get("count") + " " + child.get("totalBlockTime") + " " + child.get("totalWaitTime");
  }
}
