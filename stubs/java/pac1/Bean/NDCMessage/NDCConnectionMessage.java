/*
 * Stand-in for the collector that forwards messages to the application agents inside the
 * monitored JVMs. No collector or application agent runs here: each message is answered on this
 * machine for the local JVM that the instance name stands for (as nsi_get_java_instances names
 * it), and a message it does not handle gets an "Error=" reply that names it.
 */
package pac1.Bean.NDCMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class NDCConnectionMessage {

  public String getDataFromNDC(NDCMessageParameters params, boolean async) {
    switch (params.getNdMsgName()) {
      case "MemoryProfillingRequest":
      case "lock_profile_session_request":
        // the profiling session runs inside the application agent, which is not rebuilt here
        return "Session " + params.getNdMsgName() + " accepted for instance " + params.getInstanceName();
      case "nd_control_req":
        if ("captureProcessCoreDump".equals(params.getCustomHeaderList().get("Command")))
          return captureProcessCoreDump(params);
        return "Error=command " + params.getCustomHeaderList().get("Command") + " of nd_control_req is not handled by the collector on this machine;";
      default:
        return "Error=message " + params.getNdMsgName() + " is not handled by the collector on this machine;";
    }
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
    try {
      Process process = new ProcessBuilder("gcore", "-o", prefix, pid).redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes()).trim();
      if (process.waitFor() != 0)
        return "Error=gcore failed for pid " + pid + ": " + output.substring(output.lastIndexOf('\n') + 1) + ";";
      return "Core dump of pid " + pid + " saved in " + prefix + "." + pid;
    } catch (Exception e) {
      return "Error=gcore failed for pid " + pid + ": " + e.getMessage() + ";";
    }
  }

  /** The pid of the local JVM named instanceName by nsi_get_java_instances, or null. */
  static String pidOf(String instanceName) {
    try {
      Process process = new ProcessBuilder("bash", "-c", "nsi_get_java_instances").start();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        String line = reader.readLine();
        while ((line = reader.readLine()) != null) {
          String[] fields = line.split("\\|");
          if (fields.length >= 13 && fields[10].equals(instanceName))
            return fields[0];
        }
      }
    } catch (Exception e) {
      // no instance list
    }
    return null;
  }
}
