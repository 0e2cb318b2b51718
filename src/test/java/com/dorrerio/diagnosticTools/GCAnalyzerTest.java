/*
 * Covers the GC analyser end to end: copying a log into a test run's folder, listing, analysing,
 * deleting, and multipart uploads. The reader's tables are also checked directly on a known JDK 8
 * log. A child JVM running Churn writes a fresh unified GC log into the temporary folder. Each
 * test removes what it created under the work folder in a finally block. The upload tests compare
 * folder contents before and after, so files from other runs stay.
 */
package com.dorrerio.diagnosticTools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;
import com.dorrerio.diagnosticTools.services.impl.GCAnalyzerDiagnosticActions;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class GCAnalyzerTest extends ServiceTestBase {

  /**
   * A fixed CMS log kept in the test resources, whose figures are the expected numbers in the
   * reader test.
   */
  static final Path JDK8_LOG = Path.of("src/test/resources/gc/jdk8.log");

  /**
   * A temporary folder, new for each test, for generated logs.
   */
  @TempDir
  Path dir;

  /** Allocates enough for a few hundred G1 collections with concurrent cycles, then exits. */
  public static class Churn {
    /**
     * Each pass allocates 4 KB, and every fourth array is kept. The kept list is cleared once it
     * passes 2000 entries, so live data stays near 8 MB, about 2000 × 4096 bytes, inside the 16 MB
     * heap. Collections therefore happen often.
     */
    public static void main(String[] args) {
      List<byte[]> kept = new java.util.ArrayList<>();
      for (int i = 0; i < 200000; i++) {
        byte[] b = new byte[4096];
        if (i % 4 == 0)
          kept.add(b);
        if (kept.size() > 2000)
          kept.clear();
      }
      // Requests one last full collection, so the log ends with it before the child exits.
      System.gc();
    }
  }

  /** A log of this JDK with -Xlog:gc*: GCViewer writes far more than a pipe holds to stderr on it. */
  @Test
  @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void gcLogIsCopiedListedAnalysedAndDeleted() throws Exception {
    File log = dir.resolve("jdk17.log").toFile();
    // The child runs the same JDK, with the compiled test classes on its class path and every gc
    // tag logged to the file.
    Process churn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx16m", "-Xlog:gc*:file=" + log,
        "-cp", new File("target/test-classes").getAbsolutePath(), Churn.class.getName()).start();
    // waitFor returns false if the child is still running after 60 seconds, which fails the test.
    assertTrue(churn.waitFor(60, TimeUnit.SECONDS));
    // Shared body prefix for test run 61. Each call appends its own keys and the closing brace.
    String body = "{\"type\":\"GCAnalyzer\",\"tr\":61,\"masterTR\":61,\"tier\":\"T1\",\"serverN\":\"S1\",\"serverip\":\"127.0.0.1\",";
    try {
      JsonObject copied = json(post("/gcAnalyzer/copy", body + "\"filePath\":\"" + log + "\",\"fileName\":\"jdk17.log\"}"));
      assertEquals("SUCCESS", copied.get("status").getAsString());
      // The details of a copy reply hold the stored path: under logs/TR61 in the work folder,
      // ending in server_logs/GC_logs/tier/server/file name.
      String path = copied.get("details").getAsString();
      assertTrue(path.startsWith(WORK + "/logs/TR61/") && path.endsWith("/server_logs/GC_logs/T1/S1/jdk17.log"), path);
      assertTrue(new File(path).isFile());
      // A file path that does not exist yields FAIL with a fixed message.
      JsonObject missing = json(post("/gcAnalyzer/copy", body + "\"filePath\":\"" + dir + "/none.log\",\"fileName\":\"none.log\"}"));
      assertEquals("FAIL", missing.get("status").getAsString());
      assertEquals("Unable to download GC file.", missing.get("msg").getAsString());
      // a tier out of GC_logs is refused, also with a file name that climbs back into it, and no folder is made
      for (String name : new String[] {"up.log", "../../GC_logs/up.log"}) {
        // Only the quoted value "T1" is replaced, so the tier becomes ../T1 and the key itself is
        // untouched.
        String up = body.replace("\"T1\"", "\"../T1\"") + "\"filePath\":\"" + log + "\",\"fileName\":\"" + name + "\"}";
        assertEquals("FAIL", json(post("/gcAnalyzer/copy", up)).get("status").getAsString());
      }
      // Checks the folder the climbing tier would have made beside GC_logs. For example,
      // .../server_logs/GC_logs/T1/S1/jdk17.log becomes .../server_logs/T1.
      assertFalse(new File(path.replace("/GC_logs/T1/S1/jdk17.log", "/T1")).exists());

      // An empty ID lists every record of run 61, and only the successful copy made one.
      JsonArray list = JsonParser.parseString(post("/gcAnalyzer/list", body + "\"ID\":\"\"}").body()).getAsJsonArray();
      assertEquals(1, list.size());
      JsonObject record = list.get(0).getAsJsonObject();
      assertEquals(copied.get("ID"), record.get("ID"));

      // The listed record is posted back unchanged, so analyze receives every stored field.
      JsonObject analysed = json(post("/gcAnalyzer/analyze", record.toString()));
      assertEquals("SUCCESS", analysed.get("status").getAsString());
      JsonObject details = analysed.getAsJsonObject("details");
      // Every chart point must fall into exactly one pause bucket, so the bucket counts must add
      // up to the number of csv points.
      int events = details.getAsJsonArray("csvdata").size(), bucketed = 0;
      assertTrue(events > 50, "events " + events);
      for (JsonElement bucket : details.getAsJsonArray("pausedurationmsdata"))
        bucketed += bucket.getAsJsonObject().get("countGc").getAsInt();
      assertEquals(events, bucketed);
      JsonArray summary = details.getAsJsonArray("summarydata");
      // Expects more than 60 summary rows, with the two added rate rows last.
      assertTrue(summary.size() > 60 && rates(summary).startsWith("[Avg Promotion Rate "), rates(summary));

      // logs/../ together with the file name configdb points at the work folder's configdb folder.
      // The delete must refuse it, and the folder must still exist afterwards.
      JsonObject outside = json(post("/gcAnalyzer/delete", body + "\"ID\":\"none\",\"dorrerioServerPath\":\"" + WORK + "/logs/../\",\"fileName\":\"configdb\",\"filePath\":\"x\"}"));
      assertEquals("FAIL", outside.get("status").getAsString());
      assertTrue(new File(WORK, "configdb").isDirectory());
      // Deleting the real record removes the copied file, and the list then reads exactly [].
      assertEquals("SUCCESS", json(post("/gcAnalyzer/delete", record.toString())).get("status").getAsString());
      assertFalse(new File(path).exists());
      assertEquals("[]", post("/gcAnalyzer/list", body + "\"ID\":\"\"}").body());
    } finally {
      // Runs even when an assertion fails, so the next run starts with no TR61 folder and no
      // records file.
      delete(new File(WORK, "logs/TR61"));
      new File(WORK, "configdb/DiagnosticsToolRecords_61.json").delete();
    }
  }

  @Test
  void uploadAnalysesALogAndRefusesOtherNames() throws Exception {
    // Snapshot of the upload folder, empty if the folder does not exist yet, so only files this
    // test adds are removed.
    File uploads = new File(WORK, "tmp/gclog");
    Set<String> before = new HashSet<>(List.of(uploads.exists() ? uploads.list() : new String[0]));
    try {
      JsonObject analysed = json(upload("jdk8.log"));
      assertEquals("SUCCESS", analysed.get("status").getAsString());
      // The JDK 8 log yields 6 chart points.
      assertEquals(6, analysed.getAsJsonObject("details").getAsJsonArray("csvdata").size());
      JsonObject refused = json(upload("jdk8.txt"));
      assertEquals("FAIL", refused.get("status").getAsString());
      // The content is the same valid log, so the refusal rests on the missing .log ending alone.
      assertEquals("Error :jdk8.txt is not in log format", refused.get("msg").getAsString());
    } finally {
      for (String name : uploads.list())
        if (!before.contains(name))
          delete(new File(uploads, name));
    }
  }

  /** A ZGC log, whose summary has no promotion figure, is read; a log GCViewer cannot read, or with no pause, is refused. */
  @Test
  void uploadReadsAZgcLogAndRefusesLogsItCannotAnalyse() throws Exception {
    File uploads = new File(WORK, "tmp/gclog");
    Set<String> before = new HashSet<>(List.of(uploads.exists() ? uploads.list() : new String[0]));
    try {
      JsonObject details = json(upload("zgc.log", Path.of("src/test/resources/gc/zgc.log"))).getAsJsonObject("details");
      assertEquals(1, details.getAsJsonArray("csvdata").size());
      JsonArray summary = details.getAsJsonArray("summarydata");
      // Avg Creation Rate is the last row, because no promotion row is added for this log.
      assertEquals("Avg Creation Rate", summary.get(summary.size() - 1).getAsJsonObject().get("name").getAsString());
      assertFalse(summary.toString().contains("Avg Promotion Rate"));
      Files.write(dir.resolve("text.log"), List.of("no GC here"));
      // subList(6, 8) keeps the seventh and eighth lines of the JDK 8 log. Together with the
      // plain-text file, this gives two logs that must both be refused.
      Files.write(dir.resolve("concurrent.log"), Files.readAllLines(JDK8_LOG).subList(6, 8));
      for (String name : List.of("text.log", "concurrent.log"))
        assertEquals("FAIL", json(upload(name, dir.resolve(name))).get("status").getAsString(), name);
    } finally {
      for (String name : uploads.list())
        if (!before.contains(name))
          delete(new File(uploads, name));
    }
  }

  /** The reader's tables on a JDK 8 CMS log: cause and concurrent-phase rows, pause totals, pause buckets, summary. */
  @Test
  void readerFillsTheTablesOfAJdk8Log() throws Exception {
    Files.copy(JDK8_LOG, dir.resolve("jdk8.log"));
    // Calls the reader directly, outside HTTP, for test run 62. Gson, allowing special floats,
    // turns the result into a tree so fields can be read by name.
    JsonObject data = new GsonBuilder().serializeSpecialFloatingPointValues().create().toJsonTree(
        new GCAnalyzerDiagnosticActions(62, DiagnosticConstants.DiagnosticToolEnum.GCAnalyzer)
            .getGCAnalyzedData(dir + "/jdk8.log", dir.toString())).getAsJsonObject();

    // Concurrent phases come first, then pause causes, then a Total row. Its count of 10 is 4
    // concurrent rows plus 6 pauses, and its min 0.002 and max 0.0712 span all rows.
    assertEquals("[CMS-concurrent-mark 1 0.048 0.048, CMS-concurrent-preclean 1 0.002 0.002, CMS-concurrent-reset 1 0.005 0.005, "
        + "CMS-concurrent-sweep 1 0.02 0.02, Young GC 3 0.0082 0.0251, Full GC 1 0.0712 0.0712, Initial Mark 1 0.0021 0.0021, "
        + "Final Remark 1 0.007 0.007, Total 10 0.002 0.0712]", rows(data.getAsJsonArray("causewisedata"), "gcCause", "count", "minTime", "maxTime"));
    // The total is the pause sum 0.1289 plus the concurrent sum 0.048 + 0.002 + 0.005 + 0.02 =
    // 0.075. It is compared within 1e-9 because the sum is floating point.
    assertEquals(0.1289 + 0.075, data.getAsJsonArray("causewisedata").get(8).getAsJsonObject().get("totalTime").getAsDouble(), 1e-9);
    assertEquals("[4 0.075 0.002 0.048]", rows(data.getAsJsonArray("concurrentdata"), "count", "totalTime", "minTime", "maxTime"));
    assertEquals("[6 0.1289 0.0021 0.0712]", rows(data.getAsJsonArray("pausedata"), "count", "totalTime", "minTime", "maxTime"));
    // Pauses are bucketed in 10 ms steps. The 8.2, 7 and 2.1 ms pauses fill 0-10, which is 3 of 6,
    // or 50.0%. The 71.2 ms Full GC falls in 71-80. A single pause is printed as 16.666666%.
    assertEquals("[0-10 3 50.0%, 11-20 1 16.666666%, 21-30 1 16.666666%, 71-80 1 16.666666%]",
        rows(data.getAsJsonArray("pausedurationmsdata"), "timeDuration", "countGc", "percentage"));
    // Max Pause Time is the Full GC's 0.0712.
    assertEquals(0.0712, data.getAsJsonObject("calculatedata").get("Max Pause Time").getAsDouble());
    assertEquals(0.0486, data.getAsJsonObject("calculatedata").get("Allocation Failure").getAsDouble(), 1e-9);
    assertEquals(8, data.getAsJsonArray("csvlinedata").size());
    assertEquals("[Avg Promotion Rate 50.047 M/s, Avg Creation Rate 146.391 M/s]", rates(data.getAsJsonArray("summarydata")));
    assertTrue(data.get("commandLineFlagData").getAsString().contains("-XX:+UseConcMarkSweepGC"));
  }

  /** The two rate rows the reader adds after GCViewer's summary rows. */
  private static String rates(JsonArray summary) {
    JsonArray rates = new JsonArray();
    // The rate rows are the last two, so they are taken by counting back from the size.
    rates.add(summary.get(summary.size() - 2));
    rates.add(summary.get(summary.size() - 1));
    return rows(rates, "name", "value", "unit");
  }

  /**
   * Joins the chosen keys of each row with spaces, and the rows with ", ". For example, the keys
   * count and totalTime over the pause table give "[6 0.1289]".
   */
  private static String rows(JsonArray rows, String... keys) {
    StringBuilder text = new StringBuilder("[");
    for (JsonElement row : rows) {
      // A length above 1 means a row has already been written after the opening bracket.
      text.append(text.length() > 1 ? ", " : "");
      for (int i = 0; i < keys.length; i++)
        text.append(i == 0 ? "" : " ").append(row.getAsJsonObject().get(keys[i]).getAsString());
    }
    return text.append("]").toString();
  }

  private static JsonObject json(HttpResponse<String> reply) {
    // Requires HTTP 200 before parsing, and shows the body if the status differs.
    assertEquals(200, reply.statusCode(), reply.body());
    return JsonParser.parseString(reply.body()).getAsJsonObject();
  }

  private static HttpResponse<String> upload(String name) throws Exception {
    return upload(name, JDK8_LOG);
  }

  private static HttpResponse<String> upload(String name, Path file) throws Exception {
    // Builds a multipart body by hand: a part header, the file bytes, then the closing boundary.
    // Every header line ends with CRLF, as the multipart format requires.
    String boundary = "gcAnalyzerTest";
    String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
        + "\"\r\nContent-Type: text/plain\r\n\r\n";
    // tr=62 in the query string selects the test run for the upload.
    HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/gcAnalyzer/upload?tr=62"))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .POST(BodyPublishers.concat(BodyPublishers.ofString(head), BodyPublishers.ofFile(file),
            BodyPublishers.ofString("\r\n--" + boundary + "--\r\n"))).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }

  private static void delete(File file) throws Exception {
    // Missing files are skipped. Otherwise the deepest paths are deleted first, so each folder is
    // empty when it is removed.
    if (file.exists())
      try (Stream<Path> paths = Files.walk(file.toPath())) {
        paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
  }
}
