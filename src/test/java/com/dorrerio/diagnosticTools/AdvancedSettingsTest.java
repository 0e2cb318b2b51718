/*
 * Checks the advanced settings endpoints, and the empty lists of a new test run, against the
 * running service. The first test depends on deleting the saved settings file first. It posts the
 * defaults back at the end, so later tests read them again.
 */
package com.dorrerio.diagnosticTools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class AdvancedSettingsTest extends ServiceTestBase {

  @Test
  void defaultsThenSavedSettingsAreReturned() throws Exception {
    // With the saved file removed, getSettings falls back to the defaults. The empty body is read
    // by the JSON provider as an empty object.
    new File(WORK, "configdb/DiagnosticToolsSetting.json").delete();
    JsonObject defaults = JsonParser.parseString(post("/advancedSettings/getSettings", "").body()).getAsJsonObject();
    assertEquals("SUCCESS", defaults.get("status").getAsString());
    assertEquals("/tmp/", defaults.getAsJsonObject("data").getAsJsonObject("global").get("tempPath").getAsString());
    assertNull(defaults.get("msg"));
    // Counts this process's open descriptors that point at the defaults file. This works only
    // through Linux /proc, and it means something only because the service runs in this JVM.
    int open = 0;
    for (File fd : new File("/proc/self/fd").listFiles())
      open += fd.getCanonicalPath().endsWith("/diagnosticToolsAdvancedSettings.json") ? 1 : 0;
    assertEquals(0, open, "the defaults file is left open");

    // mStatus is not a settings key, and the save must still succeed with it present.
    JsonObject saved = JsonParser.parseString(post("/advancedSettings/save",
        "{\"global\":{\"tempPath\":\"/var/tmp/\"},\"heapDump\":{\"freeHeap\":15},\"mStatus\":\"unknown key\"}").body()).getAsJsonObject();
    assertEquals("SUCCESS", saved.get("status").getAsString());

    JsonObject read = JsonParser.parseString(post("/advancedSettings/getSettings", "{}").body()).getAsJsonObject();
    assertEquals("/var/tmp/", read.getAsJsonObject("data").getAsJsonObject("global").get("tempPath").getAsString());
    assertEquals(15, read.getAsJsonObject("data").getAsJsonObject("heapDump").get("freeHeap").getAsInt());
    // Writes back the defaults read at the start, so the next test sees them.
    post("/advancedSettings/save", defaults.get("data").toString());
  }

  @Test
  void listsOfANewTestRunAreEmptyArrays() throws Exception {
    for (String path : new String[] {"/threadDump/view", "/heapDump/list", "/jfr/list", "/gcAnalyzer/list",
        "/processDump/list", "/tcpDump/view", "/memoryProfiler/list"}) {
      // The same body is sent to every list, for a test run with no records. Its extra ID keys
      // must not turn the empty reply into an error.
      HttpResponse<String> reply = post(path, "{\"tr\":9,\"masterTR\":9,\"_id\":{\"$oid\":\"x\"},\"ID\":\"x\"}");
      assertEquals(200, reply.statusCode(), path);
      // The body must be exactly [], not null and not an empty body.
      assertTrue(reply.body().equals("[]"), path + " " + reply.body());
    }
  }
}
