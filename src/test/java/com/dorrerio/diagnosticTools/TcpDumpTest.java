/*
 * Tests the TCP dump service on loopback. takeAndWait opens a server socket on a free loopback
 * port and asks for a four-packet capture filtered on that port. It then makes connections to the
 * port until the newest record in the view leaves "In Progress". One test checks the capture, its
 * delete, and two failing takes. The other checks the start mail through a one-mail SMTP listener.
 * Afterwards every folder and record file of both test runs is removed.
 */
package com.dorrerio.diagnosticTools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import pac1.Bean.PartitionInfoUtils;

class TcpDumpTest extends ServiceTestBase {

  /**
   * Format arguments in order: tr, masterTR, interface name, port and save path; numPackets 4 is
   * the size of the capture.
   */
  static final String BODY = "{\"type\":\"TcpDump\",\"tr\":%d,\"masterTR\":%d,\"tier\":\"T1\",\"serverN\":\"S1\",\"serverip\":\"127.0.0.1\","
      + "\"machineType\":\"Linux\",\"user\":\"tester\",\"interfaceName\":\"%s\",\"tcpSettings\":{\"numPackets\":4,\"port\":%d,\"saveFilePath\":\"%s\"}}";

  /** Takes a TCP dump of the loopback traffic the test sends to its own port and returns the finished record. */
  static JsonObject takeAndWait(int tr, String iface, String saveFilePath, String query) throws Exception {
    // A free loopback port, so the capture filter only matches the traffic made below.
    try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      JsonObject reply = JsonParser.parseString(post("/tcpDump/take" + query,
          String.format(BODY, tr, tr, iface, server.getLocalPort(), saveFilePath)).body()).getAsJsonObject();
      assertEquals("SUCCESS", reply.get("status").getAsString());
      for (int i = 0; i < 100; i++) {
        // Each connect, accept and close yields handshake and teardown packets on the port. There
        // are at most 100 rounds with 100 ms pauses, about 10 s plus request time.
        new Socket(server.getInetAddress(), server.getLocalPort()).close();
        server.accept().close();
        JsonArray list = JsonParser.parseString(post("/tcpDump/view", "{\"tr\":" + tr + ",\"masterTR\":" + tr + "}").body()).getAsJsonArray();
        // The last record in the view is taken as this take's record, which holds while one take
        // per tr runs at a time.
        JsonObject record = list.get(list.size() - 1).getAsJsonObject();
        if (!record.get("mStatus").getAsString().equals("In Progress"))
          return record;
        Thread.sleep(100);
      }
    }
    throw new AssertionError("the TCP dump did not end");
  }

  @Test
  void takeOnLoopbackKeepsOnlyThePortThenDeleteRemovesIt() throws Exception {
    JsonObject record = takeAndWait(91, "lo", "/tmp", "");
    assertEquals("Completed", record.get("mStatus").getAsString(), record.toString());
    File pcap = new File(record.get("dorrerioServerPath").getAsString(), record.get("fileName").getAsString());
    // Although saveFilePath is /tmp, the completed record points under webapps/logs/TR91 in the
    // work directory.
    assertTrue(pcap.getPath().startsWith(WORK + "/webapps/logs/TR91/") && pcap.length() > 0, pcap.getPath());
    assertEquals(pcap.length(), record.get("fileSize").getAsLong());
    Process read = new ProcessBuilder("tcpdump", "-nr", pcap.getPath()).start();
    // tcpdump -nr prints one line per packet; split drops the trailing empty string, so the count
    // matches numPackets.
    String[] packets = new String(read.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n");
    assertEquals(4, packets.length);
    int port = record.getAsJsonObject("tcpSettings").get("port").getAsInt();
    for (String packet : packets)
      assertTrue(packet.contains("." + port + " ") || packet.contains("." + port + ":"), packet);

    JsonObject deleted = JsonParser.parseString(post("/tcpDump/delete", "{\"tr\":91,\"masterTR\":91,\"ID\":\"" + record.get("ID").getAsString()
        + "\",\"dorrerioServerPath\":\"" + pcap.getParent() + "\",\"fileName\":\"" + pcap.getName() + "\"}").body()).getAsJsonObject();
    assertEquals("SUCCESS", deleted.get("status").getAsString());
    assertFalse(pcap.exists());
    // With its only record deleted, the view for tr 91 is an empty array.
    assertEquals("[]", post("/tcpDump/view", "{\"tr\":91,\"masterTR\":91}").body());

    // The capture is on an interface that does not exist, and the tool's own error text ends up in
    // the record.
    JsonObject missing = takeAndWait(91, "nosuch0", "/tmp", "");
    assertEquals("Error", missing.get("mStatus").getAsString());
    assertTrue(missing.toString().contains("nosuch0: No such device exists"), missing.toString());

    JsonObject noFolder = takeAndWait(91, "lo", WORK + "/nosuchfolder", "");
    assertEquals("Error", noFolder.get("mStatus").getAsString(), noFolder.toString());
    assertTrue(noFolder.toString().contains("/nosuchfolder does not exist"), noFolder.toString());
    // A failed capture into a missing folder leaves no file at the recorded place.
    assertFalse(new File(noFolder.get("dorrerioServerPath").getAsString(), noFolder.get("fileName").getAsString()).exists());
  }

  @Test
  void startMailReachesSmtpAndACaptureOnTheDorrerioPathIsKept() throws Exception {
    // The folder is built from the partition that PartitionInfoUtils names for tr 92, the same
    // folder the record points to.
    String dorrerioPath = WORK + "/webapps/logs/TR92/" + new PartitionInfoUtils().getCurrentPartitionNameByTestRunNumber(92)
        + "/server_logs/tcp_dumps/T1/S1";
    try (ServerSocket smtp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      // The listener runs on the common pool before the take, so the service's mail connection
      // gets accepted.
      CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> receiveMail(smtp));
      // The service runs in this JVM, so system properties set here reach it.
      System.setProperty("mailFlag", "on");
      System.setProperty("mailHost", "127.0.0.1");
      System.setProperty("mailPort", String.valueOf(smtp.getLocalPort()));
      System.setProperty("senderMailId", "diag@localhost");
      // Two comma-separated receivers; the mail must hold one RCPT TO line for each.
      System.setProperty("recieverMailId", "ops@localhost,dev@localhost");
      JsonObject record = takeAndWait(92, "lo", dorrerioPath, "");
      // Waits up to 10 s for the whole SMTP dialogue to finish.
      String text = mail.get(10, TimeUnit.SECONDS);
      assertTrue(text.contains("RCPT TO:<ops@localhost>") && text.contains("RCPT TO:<dev@localhost>"), text);
      assertTrue(text.contains("Subject: [Info] Started Tcp dump on S1") && text.contains("Tcp dump command is : tcpdump -i lo"), text);

      assertEquals("Completed", record.get("mStatus").getAsString(), record.toString());
      assertTrue(new File(dorrerioPath, record.get("fileName").getAsString()).length() > 0);
    } finally {
      // Cleared in finally so no other test sends mail.
      for (String key : new String[] {"mailFlag", "mailHost", "mailPort", "senderMailId", "recieverMailId"})
        System.clearProperty(key);
    }
  }

  /** A one-mail SMTP listener: answers the dialogue and returns what the client sent. */
  private static String receiveMail(ServerSocket smtp) {
    StringBuilder text = new StringBuilder();
    try (Socket client = smtp.accept()) {
      BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
      PrintWriter out = new PrintWriter(client.getOutputStream(), true);
      out.print("220 test\r\n");
      out.flush();
      boolean data = false;
      for (String line; (line = in.readLine()) != null; ) {
        text.append(line).append('\n');
        // Outside data, DATA gets 354, QUIT gets 221 and every other line gets 250. Inside data,
        // only the lone "." gets 250 and other lines get no reply.
        String reply = data ? (line.equals(".") ? "250 ok" : null) : line.startsWith("DATA") ? "354 go on" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
        // Data mode begins after a DATA line and ends at the line ".".
        data = data ? !line.equals(".") : line.startsWith("DATA");
        if (reply != null) {
          out.print(reply + "\r\n");
          out.flush();
        }
        if (line.startsWith("QUIT"))
          break;
      }
    } catch (Exception e) {
      // The exception text joins what was received, so a failed assert shows it.
      text.append(e);
    }
    return text.toString();
  }

  @AfterAll
  static void removeRecordsAndFiles() throws Exception {
    removeTestRun(91);
    removeTestRun(92);
  }

  static void removeTestRun(int tr) throws Exception {
    // rm -rf passes over paths that do not exist, so cleanup works after a test that failed early.
    new ProcessBuilder("rm", "-rf", WORK + "/logs/TR" + tr, WORK + "/webapps/logs/TR" + tr, WORK + "/configdb/DiagnosticsToolRecords_" + tr + ".json")
        .start().waitFor();
  }
}
