/*
 * Drives the heap dump endpoints over HTTP, and the analyzer directly, and checks taken dumps,
 * their records, analysis reports, uploads and deletes against files under WORK. Request bodies
 * are JSON strings built by take or inline and sent with post. parse and json check for HTTP 200
 * and turn each reply into a Gson tree. Taking and analysing run in the background, so
 * waitForRecords and analyzed poll until the records end or a report path appears. Every file the
 * tests make carries the hdtest_ prefix or sits in a TR41 or TR42 folder, and removeFiles deletes
 * them all after the last test.
 */
package com.dorrerio.diagnosticTools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.diagnosticTools.services.HeapDumpAnalyzer;
import com.dorrerio.diagnosticTools.services.impl.DiagnosticToolsAdvsettings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class HeapDumpTest extends ServiceTestBase {

  /**
   * The folder, by tier, server and instance, that a dump taken with take's T1, S1 and TargetApp
   * is expected under.
   */
  private static final String DUMPS = "/server_logs/heap_dumps/T1/S1/TargetApp/";
  /**
   * A dump placed in the temp path from the advanced settings; analysis treats it as a backend
   * dump, and its report lands in logs/heapDump.
   */
  private static final File BACKEND_DUMP = new File(DiagnosticToolsAdvsettings.advSettingsDTO.getGlobal().getTempPath(), "hdtest_bk.hprof");

  @AfterAll
  static void removeFiles() throws IOException {
    // Deletes the per-run folders, the record stores of runs 41 and 42 and the dump placed outside
    // logs; remove skips any that a failed test never made.
    for (String path : new String[] {"logs/TR41", "logs/TR42", "logs/hdtest", "configdb/DiagnosticsToolRecords_41.json",
        "configdb/DiagnosticsToolRecords_42.json", "hdtest_outside.hprof"})
      remove(new File(WORK, path).toPath());
    BACKEND_DUMP.delete();
    try (Stream<Path> files = Files.list(new File(WORK, "logs/heapDump").toPath())) {
      // The stream is cast to an Iterable so the loop body may throw remove's IOException, which a
      // forEach lambda could not.
      for (Path file : (Iterable<Path>) files.filter(f -> f.getFileName().toString().startsWith("hdtest_"))::iterator)
        remove(file);
    }
    // File.delete removes a folder only when it is empty, so these two calls leave logs and
    // heapDump in place if anything besides test files is still there.
    new File(WORK, "logs/heapDump").delete();
    new File(WORK, "logs").delete();
  }

  @Test
  void takeGivesCompletedDumpsThenErrorRecordsForADeadPid() throws Exception {
    long pid = startTarget();
    // Asks for two dumps of the live target, a second apart; the reply only acknowledges the
    // start, and the dumps follow in the background.
    JsonObject reply = json(post("/heapDump/take", take(41, pid, "\"count\":2,\"interval\":1000")));
    assertEquals(200, reply.getAsJsonObject("status").get("code").getAsInt());

    JsonArray list = waitForRecords(41, 2);
    for (JsonElement element : list) {
      JsonObject record = element.getAsJsonObject();
      assertEquals("Completed", record.get("mStatus").getAsString(), record.toString());
      File dump = new File(record.get("dorrerioServerPath").getAsString(), record.get("fileName").getAsString());
      // The local copy must sit under logs/TR41 and under the tier, server and instance folder
      // that take gives.
      assertTrue(dump.getPath().startsWith(WORK + "/logs/TR41/") && dump.getPath().contains(DUMPS), dump.getPath());
      assertEquals(dump.length(), record.get("fileSize").getAsLong());
      assertTrue(dump.length() > 0);
      // Removes the agent-side file named by filePath; removeFiles takes care of the local copy
      // under WORK.
      new File(record.get("filePath").getAsString(), record.get("fileName").getAsString()).delete();
    }

    // a failed dump does not end the run: each of the count gets its record
    post("/heapDump/take", take(41, 999999, "\"instance\":\"Dead\",\"count\":2"));
    // The earlier two records plus the two failed ones; indexes 2 and 3 are the dead pid's only
    // because the list keeps records in the order they were made.
    list = waitForRecords(41, 4);
    assertEquals(4, list.size(), list.toString());
    for (JsonObject dead : new JsonObject[] {list.get(2).getAsJsonObject(), list.get(3).getAsJsonObject()}) {
      assertEquals("Error", dead.get("mStatus").getAsString());
      assertTrue(dead.get("logs").toString().contains("no process with pid 999999"), dead.toString());
    }
  }

  @Test
  void analyzeStartsThenReturnsTheReportPath() throws Exception {
    File dir = new File(WORK, "logs/hdtest/analyze");
    dir.mkdirs();
    Files.write(new File(dir, "hdtest_a.hprof").toPath(), hprof());
    String body = "{\"type\":\"HeapDump\",\"tr\":42,\"masterTR\":42,\"filePath\":\"" + dir + "\",\"fileName\":\"hdtest_a.hprof\"}";

    // The first request only starts the analysis; later identical requests answer with the report
    // path once the report exists.
    assertTrue(json(post("/heapDump/analyze", body)).get("msg").getAsString().startsWith("The analysis has started"));
    JsonObject reply = json(post("/heapDump/analyze", body));
    // Repeats the request every 200 ms, for up to 20 seconds, until the reply carries a path.
    for (int i = 0; i < 100 && !reply.has("path"); i++) {
      Thread.sleep(200);
      reply = json(post("/heapDump/analyze", body));
    }
    // The report folder is named after the dump without its .hprof suffix and sits beside it; its
    // path is given with a leading ../.
    assertEquals("../logs/hdtest/analyze/hdtest_a", reply.get("path").getAsString());
    for (String report : new String[] {"SystemOverview", "LeakSuspects", "TopComponents"})
      assertTrue(Files.readString(new File(dir, "hdtest_a/" + report + "/index.html").toPath()).contains("hdtest_a.hprof"), report);
  }

  @Test
  void analyzeGivesTheReportOfABackendOrGzippedDumpAndRefusesAPathOutsideTheDumpFolders() throws Exception {
    Files.write(BACKEND_DUMP.toPath(), hprof());
    // The backend dump lives in the temp path, yet its report path points into logs/heapDump.
    assertEquals("../logs/heapDump/hdtest_bk", analyzed("{\"type\":\"HeapDump\",\"backend\":true,\"filePath\":\"" + BACKEND_DUMP.getParent()
        + "/\",\"fileName\":\"hdtest_bk.hprof\"}"));
    File dir = new File(WORK, "logs/hdtest/gz");
    dir.mkdirs();
    try (GZIPOutputStream out = new GZIPOutputStream(Files.newOutputStream(new File(dir, "hdtest_g.hprof.gz").toPath()))) {
      out.write(hprof());
    }
    // Both suffixes are dropped for a gzipped dump: hdtest_g.hprof.gz gives the folder hdtest_g
    // beside it.
    assertEquals("../logs/hdtest/gz/hdtest_g", analyzed("{\"type\":\"HeapDump\",\"filePath\":\"" + dir + "\",\"fileName\":\"hdtest_g.hprof.gz\"}"));

    // logs/.. resolves to WORK itself, outside the dump folders, so the request is refused; the
    // message echoes the joined path without normalising it.
    JsonObject refused = json(post("/heapDump/analyze", "{\"type\":\"HeapDump\",\"filePath\":\"" + WORK + "/logs/..\",\"fileName\":\"hdtest_out.hprof\"}"));
    assertEquals("Invalid file path '" + WORK + "/logs/../hdtest_out.hprof'", refused.get("error").getAsString());
    // a backend dump's name keeps its link, report and .error file in the heapDump folder
    refused = json(post("/heapDump/analyze", "{\"type\":\"HeapDump\",\"backend\":true,\"filePath\":\"" + BACKEND_DUMP.getParent()
        + "/hdtest/\",\"fileName\":\"../hdtest_bk.hprof\"}"));
    // Here the folder is inside the temp path but the file name climbs out of it, and that is
    // refused the same way.
    assertEquals("Invalid file path '" + BACKEND_DUMP.getParent() + "/hdtest/../hdtest_bk.hprof'", refused.get("error").getAsString());
  }

  /** Clicks Analyze until the report path comes, as the user does. */
  private static String analyzed(String body) throws Exception {
    JsonObject reply = json(post("/heapDump/analyze", body));
    for (int i = 0; i < 100 && !reply.has("path"); i++) {
      Thread.sleep(200);
      reply = json(post("/heapDump/analyze", body));
    }
    // Strips the leading ../ so the path resolves against WORK, e.g. ../logs/heapDump/hdtest_bk
    // becomes WORK/logs/heapDump/hdtest_bk, then checks that a report is there.
    assertTrue(new File(WORK, reply.get("path").getAsString().substring(3) + "/SystemOverview/index.html").isFile(), reply.toString());
    return reply.get("path").getAsString();
  }

  @Test
  void uploadAnalysesAGzippedDumpAndRefusesARequestWithoutFile() throws Exception {
    ByteArrayOutputStream gz = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
      out.write(hprof());
    }
    // The upload is named .hprof.gz, and the reply is expected to point to a report folder for it
    // under logs/heapDump.
    JsonObject reply = json(upload("hdtest_up.hprof.gz", gz.toByteArray()));
    assertEquals("../logs/heapDump/hdtest_up", reply.get("path").getAsString());
    File report = new File(WORK, "logs/heapDump/hdtest_up");
    // The dump kept in the report folder must hold the decompressed bytes, equal to what was
    // compressed.
    assertArrayEquals(hprof(), Files.readAllBytes(new File(report, "hdtest_up.hprof").toPath()));
    assertTrue(new File(report, "TopComponents/index.html").isFile());

    // A multipart body whose only part is a plain field, with no file part, must be answered with
    // an error.
    assertTrue(json(upload(null, null)).get("error").getAsString().startsWith("Error"));
  }

  @Test
  void deleteRemovesFileAndRecordButRefusesAPathOutsideLogs() throws Exception {
    File dir = new File(WORK, "logs/hdtest/delete");
    dir.mkdirs();
    File dump = new File(dir, "hdtest_d.hprof");
    Files.write(dump.toPath(), hprof());
    // A take for a dead pid is the quickest way to get a record with an ID; delete needs the ID
    // and removes that record along with the file.
    post("/heapDump/take", take(42, 999999, "\"instance\":\"Dead\""));
    String id = waitForRecords(42, 1).get(0).getAsJsonObject().get("ID").getAsString();
    String inside = "{\"ID\":\"" + id + "\",\"masterTR\":42,\"dorrerioServerPath\":\"" + dir + "/\",\"fileName\":\"hdtest_d.hprof\"}";
    assertEquals("SUCCESS", json(post("/heapDump/delete", inside)).get("status").getAsString());
    assertFalse(dump.exists());
    // After the delete, run 42 has no records left, so the next waitForRecords sees only the new
    // record, at index 0.
    assertEquals(0, parse(post("/heapDump/list", "{\"tr\":42,\"masterTR\":42}")).getAsJsonArray().size());

    File outsideDump = new File(WORK, "hdtest_outside.hprof");
    Files.write(outsideDump.toPath(), hprof());
    post("/heapDump/take", take(42, 999999, "\"instance\":\"Dead\""));
    id = waitForRecords(42, 1).get(0).getAsJsonObject().get("ID").getAsString();
    // logs/.. again resolves outside logs, so the delete must fail and leave the file where it is.
    String outside = "{\"ID\":\"" + id + "\",\"masterTR\":42,\"dorrerioServerPath\":\"" + WORK + "/logs/../\",\"fileName\":\"hdtest_outside.hprof\"}";
    JsonObject refused = json(post("/heapDump/delete", outside));
    assertEquals("FAIL", refused.get("status").getAsString());
    assertTrue(refused.get("msg").getAsString().startsWith("Invalid file path '" + WORK + "/logs/../hdtest_outside.hprof'"), refused.toString());
    assertTrue(outsideDump.exists());
  }

  @Test
  void analyzerReportsAMissingFileAndReturnsAnExistingReportWithoutAnalysingAgain() throws Exception {
    File dir = new File(WORK, "logs/hdtest/analyzed");
    HeapDumpAnalyzer analyzer = new HeapDumpAnalyzer();
    // A missing file is reported in the returned string rather than thrown.
    assertTrue(analyzer.analyzeHeapDump(dir.getPath(), "hdtest_none.hprof", "2", null).startsWith("Error: " + dir + "/hdtest_none.hprof doesn't exist"));

    // not dumps at all: only the reports already there let these analyses succeed
    new File(dir, "hdtest_b/SystemOverview").mkdirs();
    // The index page alone marks the report as present; it is left empty.
    new File(dir, "hdtest_b/SystemOverview/index.html").createNewFile();
    Files.writeString(new File(dir, "hdtest_b.hprof").toPath(), "not a dump");
    Files.writeString(new File(dir, "hdtest_b.hprof.gz").toPath(), "not a gzip file");
    // A copy is also placed inside the report folder, where the upload test finds its own dump.
    Files.writeString(new File(dir, "hdtest_b/hdtest_b.hprof").toPath(), "not a dump");
    // The .gz name maps to the same report folder, hdtest_b, so the unreadable gzip file is never
    // opened.
    assertEquals("../logs/hdtest/analyzed/hdtest_b", analyzer.analyzeHeapDump(dir.getPath(), "hdtest_b.hprof", "2", null));
    assertEquals("../logs/hdtest/analyzed/hdtest_b", analyzer.analyzeHeapDump(dir.getPath(), "hdtest_b.hprof.gz", "2", null));
    // with no report, a file that is not a dump fails in the analyzer, which exits with an error
    Files.writeString(new File(dir, "hdtest_c.hprof").toPath(), "not a dump");
    // The exit value of the external analysis process comes back in the error text.
    assertEquals("Error: Command is Getting Failed due to exit value 1", analyzer.analyzeHeapDump(dir.getPath(), "hdtest_c.hprof", "2", null));
  }

  /** An HPROF file with its header and no records. */
  private static byte[] hprof() {
    // The HPROF header string ends with a NUL byte after the version.
    byte[] header = "JAVA PROFILE 1.0.2\0".getBytes(StandardCharsets.US_ASCII);
    // Appends the 4-byte identifier size, 8, and the 8-byte timestamp in milliseconds, giving 19 +
    // 12 = 31 bytes with no records after the header.
    return java.nio.ByteBuffer.allocate(header.length + 12).put(header).putInt(8).putLong(1700000000000L).array();
  }

  private static String take(int tr, long pid, String extra) {
    // tr doubles as masterTR, so records go to the store DiagnosticsToolRecords_<tr>.json; extra
    // is spliced in after a comma and must be one or more complete JSON members.
    return "{\"type\":\"HeapDump\",\"tr\":" + tr + ",\"masterTR\":" + tr + ",\"tier\":\"T1\",\"serverN\":\"S1\",\"serverip\":\"127.0.0.1\","
        + "\"instance\":\"TargetApp\",\"pid\":\"" + pid + "\",\"user\":\"" + System.getProperty("user.name")
        + "\",\"machineType\":\"Linux\",\"agentType\":\"Java\",\"appAgentEnabled\":false," + extra + "}";
  }

  /** Lists the records of the test run until the given number have ended (not In Progress). */
  private static JsonArray waitForRecords(int tr, int count) throws Exception {
    JsonArray list = new JsonArray();
    // Polls every 200 ms for up to 30 seconds; the whole list is searched for In Progress, so a
    // single unfinished record keeps it waiting.
    for (int i = 0; i < 150; i++) {
      list = parse(post("/heapDump/list", "{\"tr\":" + tr + ",\"masterTR\":" + tr + "}")).getAsJsonArray();
      if (list.size() >= count && !list.toString().contains("In Progress"))
        return list;
      Thread.sleep(200);
    }
    // On time-out the last list is returned as it is, so the caller's size and status checks
    // report what is missing.
    return list;
  }

  private static HttpResponse<String> upload(String fileName, byte[] content) throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // With no file name, the only part is a text field named note, which gives a well-formed
    // multipart body that holds no file.
    String part = fileName == null ? "Content-Disposition: form-data; name=\"note\"\r\n\r\nno file"
        : "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
    body.write(("--hdtest\r\n" + part).getBytes(StandardCharsets.UTF_8));
    if (content != null)
      body.write(content);
    // The closing boundary carries the trailing -- that ends the multipart body.
    body.write("\r\n--hdtest--\r\n".getBytes(StandardCharsets.UTF_8));
    HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/heapDump/upload"))
        .header("Content-Type", "multipart/form-data; boundary=hdtest")
        .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }

  private static JsonElement parse(HttpResponse<String> reply) {
    // The body is passed as the failure message, so a non-200 reply shows what the server said.
    assertEquals(200, reply.statusCode(), reply.body());
    return JsonParser.parseString(reply.body());
  }

  private static JsonObject json(HttpResponse<String> reply) {
    return parse(reply).getAsJsonObject();
  }

  private static void remove(Path path) throws IOException {
    // exists with NOFOLLOW_LINKS is false for a missing path, and for a link it checks the link
    // itself rather than its target.
    if (!Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS))
      return;
    try (Stream<Path> walk = Files.walk(path)) {
      // Reverse order puts every child before its parent folder, so each folder is already empty
      // when it is deleted.
      walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
  }
}
