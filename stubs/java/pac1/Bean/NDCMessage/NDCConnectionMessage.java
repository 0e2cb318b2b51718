/*
 * Stand-in for the collector that forwards messages to the application agents inside the
 * monitored JVMs. No collector or application agent runs here: each message is answered on this
 * machine for the local JVM that the instance name stands for (as nsi_get_java_instances names
 * it), with the agent commands of stubs/bin, and a message it does not handle gets an "Error="
 * reply that names it. The profilers' sessions are recorded by ProfilingSession.
 */
package pac1.Bean.NDCMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.dorrerio.cavmon.client.AdminServer;

import pac1.Bean.Config;

public class NDCConnectionMessage {

  public String getDataFromNDC(NDCMessageParameters params, boolean async) {
    switch (params.getNdMsgName()) {
      case "MemoryProfillingRequest":
      case "lock_profile_session_request":
        return profilingSession(params);
      case "nd_meta_data_req":
        return threadDump(params);
      case "run_async_command_req":
        return runAgentCommand(params);
      case "nd_control_req":
        if ("captureProcessCoreDump".equals(params.getCustomHeaderList().get("Command")))
          return captureProcessCoreDump(params);
        return "Error=command " + params.getCustomHeaderList().get("Command") + " of nd_control_req is not handled by the collector on this machine;";
      default:
        return "Error=message " + params.getNdMsgName() + " is not handled by the collector on this machine;\n";
    }
  }

  /** Writes the instance's thread dump under server_logs and answers "Success:<path below server_logs>". */
  private String threadDump(NDCMessageParameters params) {
    HashMap<String, String> headers = params.getCustomHeaderList();
    String pid = pidOf(params.getInstanceName());
    if (pid == null)
      return "Error=Instance " + params.getInstanceName() + " not found on this machine;\n";
    String compress = headers.getOrDefault("CompressMode", "0");
    String relative = "thread_dumps/" + params.getTierName() + "/" + params.getServerName() + "/" + params.getInstanceName()
        + "/thread_dump_" + System.currentTimeMillis() + (compress.equals("1") ? ".txt.gz" : ".txt");
    File file = new File(Config.getWorkPath() + "/logs/TR" + headers.get("TestRun") + "/" + headers.get("PartitionIdx") + "/server_logs/" + relative);
    file.getParentFile().mkdirs();
    String[] result = run("nsi_get_java_thread_dump -p " + pid + " -w " + params.getTimeOut() + " -u agent -l /tmp/ -c " + compress + " > '" + file + "'", params.getTimeOut());
    if (result[0] != null) {
      file.delete();
      return "Error=" + result[0] + ";\n";
    }
    return "Success:" + relative;
  }

  /** Runs the agent command with the message's arguments on the instance's JVM and answers its output. */
  private String runAgentCommand(NDCMessageParameters params) {
    HashMap<String, String> headers = params.getCustomHeaderList();
    String pid = pidOf(params.getInstanceName());
    if (pid == null)
      return "Error=Instance " + params.getInstanceName() + " not found on this machine;\n";
    String[] result = run(headers.get("Command") + " " + headers.get("Arguments").replaceAll("-p \\S+", "-p " + pid), params.getTimeOut());
    return result[0] == null ? result[1] : "Error=" + result[0] + ";\n";
  }

  /** Starts the profiling session of the message's body on the instance's JVM (see ProfilingSession) and answers at once. */
  private String profilingSession(NDCMessageParameters params) {
    String pid = pidOf(params.getInstanceName());
    if (pid == null)
      return "Error=Instance " + params.getInstanceName() + " not found on this machine;\n";
    JSONObject body;
    try {
      body = (JSONObject) new JSONParser().parse(params.getReqBody());
    } catch (ParseException e) {
      return "Error=invalid request body: " + e + ";\n";
    }
    Thread session = new Thread(new ProfilingSession(pid, params, body), "profiling-" + body.get("name"));
    session.setDaemon(true);
    session.start();
    return "Session " + body.get("name") + " started on pid " + pid;
  }

  /**
   * Runs the command as the machine agent does, within the message's time out: {null, output} on
   * exit 0, else {reason, output}.
   */
  static String[] run(String command, long timeOut) {
    StringBuffer reason = new StringBuffer();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    AdminServer agent = new AdminServer(0, null, null, null, null, AdminServer.DEFAULT_BOUND_MODE, null, -1, reason, true);
    agent.setTimeout(timeOut);
    boolean ok = agent.runCommand(command, new PrintStream(output, true));
    return new String[] {ok ? null : reason.toString(), output.toString(StandardCharsets.UTF_8)};
  }

  /**
   * The agent's core dump: gcore -o <coreDumpCommandPath><coreDumpFileName> <pid>, which writes
   * <coreDumpFileName>.<pid>, for the JVM of the instance.
   */
  private String captureProcessCoreDump(NDCMessageParameters params) {
    String pid = pidOf(params.getInstanceName());
    if (pid == null)
      return "Error=instance " + params.getInstanceName() + " is not running on this machine;";
    String prefix = params.getCustomHeaderList().get("coreDumpCommandPath") + params.getCustomHeaderList().get("coreDumpFileName");
    String[] result = run("gcore -o '" + prefix + "' " + pid, params.getTimeOut());
    if (result[0] != null)
      return "Error=gcore failed for pid " + pid + ": " + result[0].substring(result[0].lastIndexOf('\n') + 1) + ";";
    return "Core dump of pid " + pid + " saved in " + prefix + "." + pid;
  }

  /** The pid of the local JVM named instanceName by nsi_get_java_instances, or null. */
  static String pidOf(String instanceName) {
    for (String line : run("nsi_get_java_instances", 60000)[1].split("\n")) {
      String[] fields = line.split("\\|");
      if (fields.length >= 13 && fields[10].equals(instanceName))
        return fields[0];
    }
    return null;
  }
}
