/*
 * Before the tests, a deadlocked TargetApp is started and three takes are made: two dumps 1 s
 * apart, one compressed dump, and one for a pid that does not exist. The view is polled until all
 * four records have left "In Progress", the records are sorted by filePath, and the three dump
 * paths are kept in static fields. The tests then drive the parse, hot stack, summary, statistics,
 * delete and report endpoints on those files. All tests share the same records, so the delete test
 * removes only the "Gone" one.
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
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Thread dumps of a TargetApp with a Java-level deadlock, taken through the machine agent. */
class ThreadDumpTest extends ServiceTestBase {

  /**
   * A test run number of its own keeps this class's records and folders apart from the other test
   * classes.
   */
  static final int TR = 4303;
  /**
   * BODY ends in a comma and no brace; callers append their fields and the closing brace, and the
   * view call uses "x":0 for this.
   */
  static final String BODY = "{\"type\":\"ThreadDump\",\"tr\":" + TR + ",\"masterTR\":" + TR + ",\"tier\":\"T1\",\"serverN\":\"S1\","
      + "\"serverip\":\"127.0.0.1\",\"user\":\"test\",\"machineType\":\"Linux\",\"appAgentEnabled\":false,";
  /**
   * Filled by takeDumps and only read by the tests.
   */
  static List<JsonObject> records = new ArrayList<>();
  static String dump1, dump2, zipped;

  @BeforeAll
  static void takeDumps() throws Exception {
    long pid = startTarget("deadlock");
    // A further wait so the deadlock threads are past their 300 ms pause and already blocked when
    // the first dump is taken.
    Thread.sleep(500);
    // count 2 and interval 1000 give two TargetApp records about a second apart.
    take("\"instance\":\"TargetApp\",\"pid\":\"" + pid + "\",\"count\":2,\"interval\":1000");
    take("\"instance\":\"Zipped\",\"pid\":\"" + pid + "\",\"isCompressed\":\"1\"");
    take("\"instance\":\"Gone\",\"pid\":\"99999999\"");
    // At most 60 polls of 500 ms. There are four records in all: two TargetApp, one Zipped and one
    // Gone.
    for (int i = 0; i < 60 && (records.size() < 4 || records.stream().anyMatch(r -> r.get("mStatus").getAsString().equals("In Progress"))); i++) {
      Thread.sleep(500);
      records.clear();
      JsonParser.parseString(post("/threadDump/view", BODY + "\"x\":0}").body()).getAsJsonArray().forEach(r -> records.add(r.getAsJsonObject()));
    }
    // After sorting, the order of TargetApp's two records, and so which file is dump1, follows
    // their file paths rather than the view's order.
    records.sort(Comparator.comparing(r -> r.get("filePath").getAsString()));
    dump1 = record("TargetApp", 0).get("filePath").getAsString();
    dump2 = record("TargetApp", 1).get("filePath").getAsString();
    zipped = record("Zipped", 0).get("filePath").getAsString();
  }

  @AfterAll
  static void cleanUp() throws Exception {
    try (Stream<java.nio.file.Path> files = Files.walk(new File(WORK, "logs/TR" + TR).toPath())) {
      // Reverse order puts children before their parents, so every folder is empty when it is
      // deleted.
      files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
    new File(WORK, "configdb/DiagnosticsToolRecords_" + TR + ".json").delete();
  }

  static void take(String fields) throws Exception {
    JsonObject reply = JsonParser.parseString(post("/threadDump/take", BODY + fields + "}").body()).getAsJsonObject();
    // This service answers a take with a nested status object holding an HTTP-like code rather
    // than a status string.
    assertEquals(200, reply.getAsJsonObject("status").get("code").getAsInt(), reply.toString());
  }

  static JsonObject record(String instance, int n) {
    // Gives the nth record of the instance in filePath order; get throws if there are fewer.
    return records.stream().filter(r -> r.get("instance").getAsString().equals(instance)).skip(n).findFirst().get();
  }

  static JsonObject ask(String job, String fields) throws Exception {
    return JsonParser.parseString(post("/threadDump/" + job, "{\"tr\":" + TR + ",\"masterTR\":" + TR + "," + fields + "}").body()).getAsJsonObject();
  }

  @Test
  void takeRecordsCompletedDumpsAndTheReasonOfAFailure() throws Exception {
    assertEquals(4, records.size(), records.toString());
    // The expected folder uses the canonical work path and the partition the record reports.
    String dir = new File(WORK).getCanonicalPath() + "/logs/TR" + TR + "/" + record("TargetApp", 0).get("partition").getAsLong()
        + "/server_logs/thread_dumps/T1/S1/";
    for (String path : new String[] {dump1, dump2, zipped}) {
      assertTrue(path.startsWith(dir), path);
      // More than 1000 bytes shows the file holds a real dump rather than an empty file.
      assertTrue(new File(path).length() > 1000, path);
    }
    assertTrue(records.stream().filter(r -> !r.get("instance").getAsString().equals("Gone"))
        .allMatch(r -> r.get("mStatus").getAsString().equals("Completed") && r.get("ID").getAsString().length() == 24
            && !r.get("logs").toString().contains("\"level\":3")), records.toString());
    assertTrue(zipped.endsWith(".gz"));
    try (FileInputStream in = new FileInputStream(zipped)) {
      // A gzip stream always begins with the bytes 0x1f 0x8b.
      assertEquals(0x1f, in.read());
      assertEquals(0x8b, in.read());
    }
    JsonObject gone = record("Gone", 0);
    assertEquals("Error", gone.get("mStatus").getAsString());
    // The failed take still has a filePath, which the delete test relies on.
    assertTrue(gone.get("logs").toString().contains("process '99999999' does not exist"), gone.toString());
  }

  @Test
  void parseGivesStatesDaemonCountsGroupsAndTheDeadlock() throws Exception {
    // The plain and the compressed dump must parse alike.
    for (String path : new String[] {dump1, zipped}) {
      JsonObject parsed = ask("parse", "\"filePath\":\"" + path + "\"");
      JsonArray threads = parsed.getAsJsonArray("data");
      // Exactly two threads are BLOCKED: the two deadlock threads.
      assertEquals(2, parsed.getAsJsonObject("aggregateState").get("BLOCKED").getAsInt());
      JsonObject deadlock1 = find(threads, "deadlock-1");
      assertEquals("BLOCKED", deadlock1.get("threadState").getAsString());
      assertEquals("5", deadlock1.get("priority").getAsString());
      // The VM Thread has no Java thread state and is shown as "-".
      assertEquals("-", find(threads, "VM Thread").get("threadState").getAsString());
      JsonObject groups = parsed.getAsJsonObject("threadGroup");
      assertEquals(2, groups.get("deadlock").getAsInt());
      assertEquals(1, groups.get("Common-Cleaner").getAsInt());
      JsonArray counts = parsed.getAsJsonArray("daemonOrNonDaemonCount");
      // Daemons are counted again from the raw header lines. For the .gz dump the plain file
      // beside it is read, so that file must exist by now.
      long daemons = Files.readAllLines(new File(path.replace(".gz", "")).toPath()).stream().filter(l -> l.matches("\".*\" #\\d+ daemon .*tid=.*")).count();
      assertEquals(daemons, counts.get(0).getAsInt());
      // The three entries of daemonOrNonDaemonCount together account for every parsed thread.
      assertEquals(threads.size(), counts.get(0).getAsInt() + counts.get(1).getAsInt() + counts.get(2).getAsInt());
      // The deadlocked names come quoted and joined with no separator.
      assertEquals("\"deadlock-1\"\"deadlock-2\"", parsed.get("deadloackThreadList").getAsString());
      assertEquals("Found 1 deadlock.", parsed.get("adlockMessage").getAsString());
    }
    // a compressed dump named by its path under the work directory's webapps
    File web = new File(WORK, "webapps/logs/TR" + TR + "_td.txt.gz"), copy = new File(web.getPath().replace(".gz", ""));
    copy.delete();
    web.getParentFile().mkdirs();
    Files.copy(Path.of(zipped), web.toPath(), StandardCopyOption.REPLACE_EXISTING);
    // A path under webapps given from /webapps/logs must parse to the same JSON as the absolute
    // path of the same dump.
    assertEquals(ask("parse", "\"filePath\":\"" + zipped + "\""), ask("parse", "\"filePath\":\"/webapps/logs/" + web.getName() + "\""));
    web.delete();
    copy.delete();
  }

  @Test
  void hotStacksNeedAsManyEqualTopFramesAsAsked() throws Exception {
    JsonObject parsed = ask("parse", "\"filePath\":\"" + dump1 + "\"");
    String trace = find(parsed.getAsJsonArray("data"), "deadlock-1").get("stackTrace").getAsString();
    // Counts the trace's frame lines and lock lines, those starting with "at" or "-"; topFrames is
    // then set at and just past this count.
    int frames = (int) trace.lines().filter(l -> l.trim().startsWith("at") || l.trim().startsWith("-")).count();

    JsonObject common = ask("getCommonMethods", "\"filePath\":\"" + dump1 + "\"").getAsJsonObject("hotstack");
    // Both deadlock threads share a frame in TargetApp.lock, counted 2.
    assertTrue(common.keySet().stream().anyMatch(k -> k.contains("TargetApp.lock") && common.get(k).getAsInt() == 2), common.toString());
    JsonObject atLimit = ask("getHotstackBasedTopFrames", "\"filePath\":\"" + dump1 + "\",\"topFrames\":\"" + frames + "\"").getAsJsonObject("hotstack");
    // With topFrames equal to the trace's length, two hot stack keys contain TargetApp.lock.
    assertEquals(2, atLimit.keySet().stream().filter(k -> k.contains("TargetApp.lock")).count(), atLimit.toString());
    JsonObject overLimit = ask("getHotstackBasedTopFrames", "\"filePath\":\"" + dump1 + "\",\"topFrames\":\"" + (frames + 1) + "\"").getAsJsonObject("hotstack");
    // One frame more than the trace holds leaves these stacks out entirely.
    assertFalse(overLimit.toString().contains("TargetApp.lock"), overLimit.toString());
    // every read closes the dump file
    String real = new File(dump1).getCanonicalPath();
    // /proc/self/fd lists this JVM's open descriptors, and the service runs in this JVM, so an
    // open dump file would show up as a link to its canonical path.
    try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
      assertEquals(0, fds.filter(fd -> real.equals(link(fd))).count());
    }
  }

  static String link(Path fd) {
    try {
      return Files.readSymbolicLink(fd).toString();
    } catch (Exception e) {
      // A descriptor that closes between listing and reading gives "" and never matches.
      return "";
    }
  }

  @Test
  void summaryAndStatisticsFollowThreadsAcrossTwoDumps() throws Exception {
    // The summary takes its dumps joined by "|", the statistics below by ",".
    JsonObject summary = ask("getSummaryOfThreadDumps", "\"filePath\":\"" + dump1 + "|" + dump2 + "\",\"topFrames\":\"3\"");
    // The key names the deadlocked pair in order, each name followed by "_".
    JsonArray deadlock = summary.getAsJsonObject("summarizedDeadlock").getAsJsonArray("deadlock-1_deadlock-2_");
    JsonObject first = deadlock.get(0).getAsJsonObject();
    JsonObject second = deadlock.get(1).getAsJsonObject();
    assertEquals("deadlock-1", first.get("threadName").getAsString());
    assertEquals(" \"deadlock-2\"", first.get("lockedheldBy").getAsString());
    // The lock each thread waits on is the one the other holds.
    assertEquals(first.get("waitingObject"), second.get("lockedObject"));
    assertEquals(second.get("waitingObject"), first.get("lockedObject"));
    int threads = ask("parse", "\"filePath\":\"" + dump1 + "\"").getAsJsonArray("data").size();
    int threads2 = ask("parse", "\"filePath\":\"" + dump2 + "\"").getAsJsonArray("data").size();
    // totalThreads has one entry per thread of each dump, with no merging.
    assertEquals(threads + threads2, summary.getAsJsonArray("totalThreads").size());
    JsonObject hot = summary.getAsJsonObject("summarizedHotStack");
    String lockKey = hot.keySet().stream().filter(k -> k.contains("TargetApp.lambda$main$0")).findFirst().get();
    // The shared frame is counted in both dumps but kept as one summarized entry.
    assertEquals(2, hot.getAsJsonObject(lockKey).get("aggregateCount").getAsInt());
    assertEquals(1, hot.getAsJsonObject(lockKey).getAsJsonArray("summarizedTD").size());

    JsonObject stats = ask("threadDumpStats", "\"filePath\":\"" + dump1 + "," + dump2 + "\"");
    // Statistics merge the same thread across the dumps, so there are at least as many keys as one
    // dump has threads and fewer than both together.
    assertTrue(stats.size() >= threads && stats.size() < threads + threads2, stats.keySet().toString());
    JsonObject blocked = stats.entrySet().stream().map(e -> e.getValue().getAsJsonObject())
        .filter(s -> s.get("threadName").getAsString().equals("deadlock-2")).findFirst().get();
    // deadlock-2 is BLOCKED in both dumps, one state and one stack per dump.
    assertEquals("[\"BLOCKED\",\"BLOCKED\"]", blocked.get("threadStateList").toString());
    assertEquals(2, blocked.getAsJsonArray("stackTraceList").size());
    // a file that cannot be read adds no thread
    assertEquals(stats, ask("threadDumpStats", "\"filePath\":\"" + dump1 + "," + dump2 + "," + dump1 + ".gone\""));

    // two dumps in one file: the blank lines after the first dump's deadlock keep its list
    File both = new File(new File(dump1).getParentFile(), "both_td.txt");
    Files.writeString(both.toPath(), Files.readString(Path.of(dump1)) + Files.readString(Path.of(dump2)));
    JsonObject twice = ask("getSummaryOfThreadDumps", "\"filePath\":\"" + both + "\",\"topFrames\":\"3\"");
    assertEquals(deadlock, twice.getAsJsonObject("summarizedDeadlock").getAsJsonArray("deadlock-1_deadlock-2_"));
  }

  @Test
  void deleteRemovesTheFileAndTheRecord() throws Exception {
    JsonObject gone = record("Gone", 0);
    String path = gone.get("filePath").getAsString();
    // The file of the failed take exists before the delete.
    assertTrue(new File(path).exists());
    JsonObject reply = ask("delete", "\"ID\":\"" + gone.get("ID").getAsString() + "\",\"filePath\":\"" + path + "\"");
    assertEquals("SUCCESS", reply.get("status").getAsString(), reply.toString());
    assertFalse(new File(path).exists());
    // The deleted record's ID no longer appears in the view.
    assertFalse(post("/threadDump/view", BODY + "\"x\":0}").body().contains(gone.get("ID").getAsString()));
  }

  @Test
  void downloadAngularReportWritesThePostedData() throws Exception {
    // The reply body is the report's file name under webapps/logs/reports, and the file holds the
    // posted JSON unchanged.
    String name = post("/threadDump/downloadAngularReport", "{\"report\":\"threads\"}").body();
    File report = new File(WORK, "webapps/logs/reports/" + name);
    assertEquals("{\"report\":\"threads\"}", Files.readString(report.toPath()));
    report.delete();
  }

  static JsonObject find(JsonArray threads, String name) {
    for (JsonElement thread : threads)
      if (thread.getAsJsonObject().get("threadName").getAsString().equals(name))
        return thread.getAsJsonObject();
    // The message lists every parsed thread, so a failure shows what was found instead.
    throw new AssertionError(name + " not in " + threads);
  }
}
