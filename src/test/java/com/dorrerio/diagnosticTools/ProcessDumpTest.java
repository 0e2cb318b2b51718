/*
 * Checks the process-dump service end to end against a real child JVM. The test starts a small
 * Target JVM and asks the service for a core of it and of an instance that is not running. It
 * polls the list until neither record's mStatus begins with "In ", then checks the copied core,
 * deletes both records, and blocks the tier's folder with a plain file to make a copy fail.
 * Requests go through post to the embedded service of ServiceTestBase. Records are found by
 * instance name, so every take in flight names a distinct instance.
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

import org.junit.jupiter.api.Test;

class ProcessDumpTest extends ServiceTestBase {

  /** The JVM whose core is taken: named by this class, so no other JVM on the machine has its name. */
  public static class Target {
    public static void main(String[] args) throws Exception {
      // Two minutes outlasts every take and poll below; the finally block ends the process sooner
      // with destroyForcibly.
      Thread.sleep(120000);
    }
  }

  /** The newest record of the instance, or null. */
  private static JsonObject record(String instance) throws Exception {
    JsonObject record = null;
    // Walks the whole list and keeps the last match in the list's order; an instance with no
    // record gives null.
    for (JsonElement each : JsonParser.parseString(post("/processDump/list", "{\"tr\":8,\"masterTR\":8}").body()).getAsJsonArray())
      if (each.getAsJsonObject().get("instance").getAsString().equals(instance))
        record = each.getAsJsonObject();
    return record;
  }

  @Test
  void coreIsTakenThroughTheAgentListedAndDeleted() throws Exception {
    // a small JVM, so that its core is small: few reserved areas, one malloc arena
    ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx16m", "-XX:+UseSerialGC",
        "-XX:ReservedCodeCacheSize=8m", "-XX:CompressedClassSpaceSize=8m", "-cp", new File("target/test-classes").getAbsolutePath(), Target.class.getName());
    builder.environment().put("MALLOC_ARENA_MAX", "1");
    Process target = builder.start();
    File core = null;
    try {
      // Gives the child JVM time to start before its pid is handed to the service.
      Thread.sleep(1500);
      String body = "{\"tr\":8,\"masterTR\":8,\"tier\":\"T\",\"serverN\":\"S\",\"serverip\":\"127.0.0.1\",\"user\":\"u\",";
      String take = post("/processDump/take", body + "\"instance\":\"" + Target.class.getName() + "\",\"pid\":\"" + target.pid() + "\"}").body();
      assertEquals("SUCCESS", JsonParser.parseString(take).getAsJsonObject().get("status").getAsString());
      // The reply is not checked; this take's failure shows up later in its record's mStatus and
      // logs.
      post("/processDump/take", body + "\"instance\":\"NoSuchInstance\",\"pid\":\"1\"}");

      JsonObject done = record(Target.class.getName());
      JsonObject failed = record("NoSuchInstance");
      // At most 120 polls of 500 ms, about a minute; both records must have left an "In ..."
      // status before the asserts.
      for (int i = 0; i < 120 && (done.get("mStatus").getAsString().startsWith("In ") || failed.get("mStatus").getAsString().startsWith("In ")); i++) {
        Thread.sleep(500);
        done = record(Target.class.getName());
        failed = record("NoSuchInstance");
      }
      assertEquals("Completed", done.get("mStatus").getAsString(), done.toString());
      // The core's name is the record's fileName plus "." and the target's pid, e.g. "core.4242"
      // for fileName "core" and pid 4242.
      core = new File(done.get("dorrerioServerPath").getAsString(), done.get("fileName").getAsString() + "." + target.pid());
      assertTrue(done.get("dorrerioServerPath").getAsString().startsWith(WORK + "/logs/TR8/"));
      assertTrue(core.length() > 0 && core.length() == done.get("fileSize").getAsLong(), core + " " + done.get("fileSize"));
      // The working copy of the core under /tmp must be gone once the copy has completed.
      assertFalse(new File("/tmp", core.getName()).exists());
      assertEquals("Error", failed.get("mStatus").getAsString());
      JsonArray logs = failed.getAsJsonArray("logs");
      assertTrue(logs.get(logs.size() - 1).toString().contains("NoSuchInstance is not running"), logs.toString());

      // The record exactly as the list returned it serves as the delete request.
      JsonObject deleted = JsonParser.parseString(post("/processDump/delete", done.toString()).body()).getAsJsonObject();
      assertEquals("SUCCESS", deleted.get("status").getAsString(), deleted.toString());
      assertFalse(core.exists());
      assertEquals(null, record(Target.class.getName()));
      // the failed record has no core of its own: remove it with the folder of the other
      failed.add("dorrerioServerPath", done.get("dorrerioServerPath"));
      post("/processDump/delete", failed.toString());

      // a file where the tier's folder should be: the core is not copied, and the record says so
      File blocked = new File(done.get("dorrerioServerPath").getAsString(), "../../../B");
      blocked.createNewFile();
      post("/processDump/take", body.replace("\"T\"", "\"B\"") + "\"instance\":\"" + Target.class.getName() + "\",\"pid\":\"" + target.pid() + "\"}");
      JsonObject uncopied = record(Target.class.getName());
      for (int i = 0; i < 120 && uncopied.get("mStatus").getAsString().startsWith("In "); i++) {
        Thread.sleep(500);
        uncopied = record(Target.class.getName());
      }
      // The blocking file and the core left in /tmp are removed before the asserts, so a failing
      // assert leaves no files behind.
      blocked.delete();
      new File("/tmp", uncopied.get("fileName").getAsString() + "." + target.pid()).delete();
      assertEquals("Error", uncopied.get("mStatus").getAsString(), uncopied.toString());
      // Like the failed record, this one borrows the completed record's folder for its delete.
      uncopied.add("dorrerioServerPath", done.get("dorrerioServerPath"));
      post("/processDump/delete", uncopied.toString());
    } finally {
      // Runs even when an assert fails, so neither the child JVM nor a copied core outlives the
      // test.
      target.destroyForcibly();
      if (core != null)
        core.delete();
    }
  }
}
