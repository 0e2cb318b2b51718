/*
 * Drives the Java Flight Recorder endpoints against a live target process and checks the records
 * that /jfr/list shows through start, stop, copy, cancel and delete. Each started recording gets a
 * JFRStatusUpdater, kept in JFRManager.jfrManagerMap under the record ID. The tests reach into it
 * by reflection to shorten its copy wait or to read its state. Resume at start-up is tested by
 * inserting records straight into the master run's store and running onTomcatStartUp on a new
 * JFRManager made through its private constructor. errorsOf captures what a class logs at ERROR,
 * so failures on updater threads can be checked.
 */
package com.dorrerio.diagnosticTools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.DiagnosticToolEnum;
import com.dorrerio.diagnosticTools.dto.JFRinfoDTO;
import com.dorrerio.diagnosticTools.services.impl.JFRDiagnosticActions;
import com.dorrerio.diagnosticTools.services.impl.JFRManager;
import com.dorrerio.diagnosticTools.services.impl.JFRStatusUpdater;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import pac1.Bean.DCInfoDTO;

class JfrTest extends ServiceTestBase {

  private static String body(long pid, String duration) {
    // duration is passed as given, either 60s or a bare 2, and overwrite is 0 in every request.
    return "{\"tr\":1,\"masterTR\":1,\"tier\":\"T1\",\"serverN\":\"local\",\"serverip\":\"127.0.0.1\",\"instance\":\"TargetApp\","
        + "\"pid\":\"" + pid + "\",\"user\":\"alice\",\"machineType\":\"Linux\",\"duration\":\"" + duration
        + "\",\"overwrite\":0,\"appAgentEnabled\":false}";
  }

  private static JsonObject call(String path, String json) throws Exception {
    // Unlike the heap dump tests, this does not check the HTTP status; the assertions read status
    // and msg from the body.
    return JsonParser.parseString(post(path, json).body()).getAsJsonObject();
  }

  private static String byId(String id) {
    // The tests send this same body to stop and to cancel, naming the record by its ID.
    return "{\"tr\":1,\"masterTR\":1,\"ID\":\"" + id + "\",\"modifyBy\":\"bob\"}";
  }

  /** The record of the id as /jfr/list gives it, or null. */
  private static JsonObject row(String id) throws Exception {
    // Returns null once the record has been deleted, which the tests use to show that it was
    // removed.
    for (JsonElement row : JsonParser.parseString(post("/jfr/list", "{\"tr\":1,\"masterTR\":1}").body()).getAsJsonArray())
      if (row.getAsJsonObject().get("ID").getAsString().equals(id))
        return row.getAsJsonObject();
    return null;
  }

  private static File localFile(JsonObject row) {
    // The copy on this server, as opposed to filePath, which names the recording file written by
    // the agent.
    return new File(row.get("dorrerioServerPath").getAsString(), row.get("fileName").getAsString());
  }

  @Test
  void startedRecordingIsStoppedThenCopiedByTheUpdaterAndDeleted() throws Exception {
    long pid = startTarget();
    JsonObject started = call("/jfr/start", body(pid, "60s"));
    assertEquals("SUCCESS", started.get("status").getAsString(), started.toString());
    String id = started.get("ID").getAsString();
    assertNotNull(started.get("recId"));
    JsonObject row = row(id);
    assertEquals("Recording", row.get("mStatus").getAsString());
    File agentFile = new File(row.get("filePath").getAsString());
    // the updater waits a minute before it copies: shortened here
    Field wait = JFRStatusUpdater.class.getDeclaredField("copyWaitInterval");
    wait.setAccessible(true);
    wait.set(JFRManager.jfrManagerMap.get(id), 100);

    assertEquals("SUCCESS", call("/jfr/stop", byId(id)).get("status").getAsString());
    // Polls every 500 ms for up to 30 seconds until the updater has copied the file and marked the
    // record Completed.
    for (int i = 0; i < 60 && !"Completed".equals(row(id).get("mStatus").getAsString()); i++)
      Thread.sleep(500);
    row = row(id);
    assertEquals("Completed", row.get("mStatus").getAsString(), row.toString());
    assertTrue(row.get("fileSize").getAsLong() > 0);
    assertEquals(row.get("fileSize").getAsLong(), localFile(row).length());
    // The agent's file is gone once the copy is made.
    assertFalse(agentFile.exists());

    // The delete takes the whole record as listed and removes both the local copy and the record.
    assertEquals("SUCCESS", call("/jfr/delete", row.toString()).get("status").getAsString());
    assertFalse(localFile(row).exists());
    assertNull(row(id));
  }

  @Test
  void showTellsRunningFromEndedAndAnEndedRecordingIsCopiedAndDeletedFromTheAgent() throws Exception {
    long pid = startTarget();
    // A duration of 2 makes the recording end by itself within the test.
    String id = call("/jfr/start", body(pid, "2")).get("ID").getAsString();
    JFRinfoDTO dto = JFRManager.jfrManagerMap.get(id).getJfRinfoDTO();
    JFRDiagnosticActions actions = new JFRDiagnosticActions(1, DiagnosticToolEnum.StartJFR);
    // true while the recording is still running on the target.
    assertTrue(actions.showFlightRecording(dto, dto.getRecId(), new StringBuffer()));
    File agentFile = new File(dto.getFilePath());
    // Waits up to 10 seconds for the agent's file to get content, then half a second more before
    // asking again.
    for (int i = 0; i < 40 && agentFile.length() == 0; i++)
      Thread.sleep(250);
    Thread.sleep(500);
    // Once the recording has ended, show answers false.
    assertFalse(actions.showFlightRecording(dto, dto.getRecId(), new StringBuffer()));

    // Copy and deleteAgent each do, on request, a step that the updater would otherwise do after
    // its wait.
    JsonObject copied = call("/jfr/copy", row(id).toString());
    assertEquals("SUCCESS", copied.get("status").getAsString(), copied.toString());
    JsonObject row = row(id);
    assertEquals(agentFile.length(), localFile(row).length());
    assertEquals("SUCCESS", call("/jfr/deleteAgent", row.toString()).get("status").getAsString());
    assertFalse(agentFile.exists());

    // Stops the updater so it does not copy or change the record while the test deletes it.
    JFRManager.getInstance().cancelThread(dto);
    call("/jfr/delete", row.toString());
    assertFalse(localFile(row).exists());
  }

  @Test
  void cancelEndsARunningRecordingAndADeadPidFailsWithTheAgentsReason() throws Exception {
    long pid = startTarget();
    String id = call("/jfr/start", body(pid, "60s")).get("ID").getAsString();
    File agentFile = new File(row(id).get("filePath").getAsString());
    JsonObject cancelled = call("/jfr/cancel", byId(id));
    assertEquals("SUCCESS", cancelled.get("status").getAsString(), cancelled.toString());
    assertFalse(agentFile.exists());
    assertNull(row(id));
    // jcmd JFR.check lists the recordings of the process; the recording's name is the file name
    // without .jfr, and it must no longer be among them.
    String check = new String(new ProcessBuilder("jcmd", "" + pid, "JFR.check").start().getInputStream().readAllBytes());
    assertFalse(check.contains(agentFile.getName().replace(".jfr", "")), check);

    // The pid of a process that has already exited gives a start that fails with the agent's
    // reason.
    Process gone = new ProcessBuilder("true").start();
    gone.waitFor();
    JsonObject failed = call("/jfr/start", body(gone.pid(), "5s"));
    assertEquals("FAIL", failed.get("status").getAsString());
    assertTrue(failed.get("msg").getAsString().contains("No such process"), failed.toString());
  }

  @Test
  void listMapsTheStatusesTheUpdaterWrites() {
    JFRDiagnosticActions actions = new JFRDiagnosticActions(1, DiagnosticToolEnum.StartJFR);
    // Indexed by status - 1: for example, status 4 maps to Stopping, and 6, 7 and 9 all map to
    // Error.
    String[] expected = {"Recording", "Recording", "Completed", "Stopping", "Recording", "Error", "Error", "Completed", "Error"};
    for (int status = 1; status <= 9; status++)
      assertEquals(expected[status - 1], actions.getMapStatus(status), "status " + status);
  }

  @Test
  void startUpResumesRunningAndStoppedRecordingsOfThisNode() throws Exception {
    long now = System.currentTimeMillis();
    Map<String, String> ids = new HashMap<>();
    // start-up reads the records of the master test run
    String collection = "DiagnosticsToolRecords_" + DCInfoDTO.getInstance().getMasterTr();
    // Each row holds instance, status, how many ms ago the recording started, and the node it
    // belongs to; null means this node.
    String[][] records = {{"running", "1", "10000", null}, {"stopped", "4", "10000", null}, {"expired", "1", "120000", null},
        {"completed", "3", "10000", null}, {"elsewhere", "1", "10000", "otherNode"}};
    for (String[] r : records) {
      JSONObject doc = new JSONObject();
      doc.put("type", "StartJFR");
      doc.put("instance", r[0]);
      doc.put("pid", "0");
      doc.put("status", Long.parseLong(r[1]));
      doc.put("startTS", now - Long.parseLong(r[2]));
      doc.put("duration", "60000");
      if (r[3] != null)
        doc.put("nodeName", r[3]);
      // Each record's _id from the store is the key under which its updater appears in
      // jfrManagerMap.
      ids.put(r[0], DBManagerFactory.getDBManagerInstance().getRepository().insert(collection, doc.toString(), null).get("_id").toString());
    }
    Constructor<JFRManager> fresh = JFRManager.class.getDeclaredConstructor();
    fresh.setAccessible(true);
    // A new manager, built through the private constructor, runs start-up against the records just
    // inserted.
    fresh.newInstance().onTomcatStartUp();
    try {
      JFRStatusUpdater running = JFRManager.jfrManagerMap.get(ids.get("running"));
      // Started 10 s ago with 60 s to run, so about 50 s are left; the lower bound allows up to 5
      // s for start-up.
      assertTrue(running.getLeftDuration() > 45000 && running.getLeftDuration() <= 50000, "" + running.getLeftDuration());
      assertFalse(running.isStoppedManually());
      // Status 4 resumes as a manually stopped recording.
      assertTrue(JFRManager.jfrManagerMap.get(ids.get("stopped")).isStoppedManually());
      JFRStatusUpdater expired = JFRManager.jfrManagerMap.get(ids.get("expired"));
      // Started 120 s ago, past its 60 s duration: it resumes with the full duration left and
      // status 4.
      assertEquals(60000, expired.getLeftDuration());
      assertEquals(4, expired.getJfRinfoDTO().getStatus());
      // Completed records and records of another node are not resumed.
      assertNull(JFRManager.jfrManagerMap.get(ids.get("completed")));
      assertNull(JFRManager.jfrManagerMap.get(ids.get("elsewhere")));
    } finally {
      // Stops any resumed updaters and removes the inserted records even when an assertion failed,
      // so that later tests and start-ups don't see them.
      for (String id : ids.values()) {
        if (JFRManager.jfrManagerMap.get(id) != null)
          JFRManager.jfrManagerMap.get(id).stopThread();
        DBManagerFactory.getDBManagerInstance().getRepository().deleteById(collection, id, null);
      }
    }
  }

  /** The messages that the class logs at ERROR level while the action runs. */
  private static List<String> errorsOf(Class<?> logging, Executable action) throws Throwable {
    // A thread-safe list, as the messages may be logged by updater threads while the test thread
    // waits.
    List<String> errors = new CopyOnWriteArrayList<>();
    // The cast to the log4j core Logger gives access to addAppender, which the API Logger lacks.
    Logger logger = (Logger) LogManager.getLogger(logging);
    AbstractAppender appender = new AbstractAppender("errors", null, null, true, Property.EMPTY_ARRAY) {
      public void append(LogEvent event) {
        if (event.getLevel() == Level.ERROR)
          errors.add(event.getMessage().getFormattedMessage());
      }
    };
    appender.start();
    logger.addAppender(appender);
    try {
      action.execute();
    } finally {
      // Detached in finally, so a failing action leaves no appender on the shared logger.
      logger.removeAppender(appender);
    }
    return errors;
  }

  @Test
  void failuresOfTheUpdatersCopyAndOfTheResumeAtStartUpAreLoggedAsErrors() throws Throwable {
    long pid = startTarget();
    String id = call("/jfr/start", body(pid, "60s")).get("ID").getAsString();
    Field wait = JFRStatusUpdater.class.getDeclaredField("copyWaitInterval");
    wait.setAccessible(true);
    // Shortens the copy wait as in the first test, so the copy is tried soon after the stop.
    wait.set(JFRManager.jfrManagerMap.get(id), 100);
    List<String> errors = errorsOf(JFRStatusUpdater.class, () -> {
      assertEquals("SUCCESS", call("/jfr/stop", byId(id)).get("status").getAsString());
      assertTrue(new File(row(id).get("filePath").getAsString()).delete()); // the agent's file is lost before the copy
      // The updater leaves the map once it has given up on the copy; polls every 500 ms for up to
      // 30 seconds.
      for (int i = 0; i < 60 && JFRManager.jfrManagerMap.get(id) != null; i++)
        Thread.sleep(500);
    });
    assertEquals("Error", row(id).get("mStatus").getAsString());
    assertTrue(errors.toString().contains("Failed to copy file with ID " + id), errors.toString());
    call("/jfr/delete", row(id).toString());

    // a record of this node that cannot be read stops the resume
    String collection = "DiagnosticsToolRecords_" + DCInfoDTO.getInstance().getMasterTr();
    // Holds only type and pid: no status, start time, duration or node name, and a missing node
    // name counts as this node.
    String broken = DBManagerFactory.getDBManagerInstance().getRepository().insert(collection, "{\"type\":\"StartJFR\",\"pid\":\"0\"}", null).get("_id").toString();
    Constructor<JFRManager> fresh = JFRManager.class.getDeclaredConstructor();
    fresh.setAccessible(true);
    try {
      // The failed resume must show up as at least one ERROR logged by JFRManager.
      assertFalse(errorsOf(JFRManager.class, () -> fresh.newInstance().onTomcatStartUp()).isEmpty());
    } finally {
      DBManagerFactory.getDBManagerInstance().getRepository().deleteById(collection, broken, null);
    }
  }
}
