/*
 * Stand-in for the product's command runner: runs the command with its arguments through bash
 * on this machine and returns its output lines.
 */
package pac1.Bean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

public class CmdExec {

  public Vector<String> getResultByCommandExtendedVersionNetHavoc(String dir, String command, String args, int type, String user, String runAs, String owner, String exitTag) {
    Vector<String> lines = new Vector<String>();
    try {
      Process process = new ProcessBuilder("bash", "-c", command + " " + args).redirectErrorStream(true).start();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        String line;
        while ((line = reader.readLine()) != null)
          lines.add(line);
      }
      process.waitFor();
    } catch (Exception e) {
      lines.add("ERROR: " + e.getMessage());
    }
    return lines;
  }
}
