/*
 * Stand-in for the connection to the machine agent of a monitored server. Every server is this
 * machine: agent commands run locally with bash (the agent commands are in stubs/bin, on PATH),
 * and the agent's out-bound messages are handled here.
 */
package com.dorrerio.cavmon.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class AdminServer {

  public static final int DEFAULT_BOUND_MODE = 0;
  public static final int OUT_BOUND_MODE = 1;

  private final StringBuffer errMsg;
  private long timeout = 600000;

  public AdminServer(int tr, String controller, String tier, String serverIP, String serverName, int mode, String ndcIP, int ndcPort, StringBuffer errMsg, boolean log) {
    this.errMsg = errMsg;
  }

  public long getTimeout() {
    return timeout;
  }

  public void setTimeout(long timeout) {
    this.timeout = timeout;
  }

  /** Runs the agent command; its output goes to printStream. True only when it exits with 0. */
  public boolean runCommand(String command, PrintStream printStream) {
    return run(command, printStream);
  }

  /** Runs the agent command and writes its output into the local file. */
  public boolean runCmdDownloadFile(String command, String localFile, PrintStream printStream, boolean log) {
    try (OutputStream out = new FileOutputStream(localFile)) {
      return run(command, out);
    } catch (Exception e) {
      errMsg.append("Error in writing file " + localFile + ": " + e.getMessage());
      return false;
    }
  }

  /** Copies the remote file (on this machine) to the local path. 0 is success. */
  public int downloadFile(String remoteFile, String localFile, boolean log) {
    try {
      new File(localFile).getAbsoluteFile().getParentFile().mkdirs();
      Files.copy(new File(remoteFile).toPath(), new File(localFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
      return 0;
    } catch (Exception e) {
      errMsg.append("Error in downloading file " + remoteFile + ": " + e);
      return -1;
    }
  }

  /** Handles an out-bound message "name:Key=value;Key=value;...". */
  public boolean runAsyncCommand(String message, PrintStream printStream) {
    int colon = message.indexOf(':');
    String name = colon < 0 ? message : message.substring(0, colon).trim();
    HashMap<String, String> args = new HashMap<String, String>();
    for (String pair : message.substring(colon + 1).split(";")) {
      int eq = pair.indexOf('=');
      if (eq > 0)
        args.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
    }
    if (name.equals("download_file_req")) {
      File source = new File(args.get("FileType"), args.get("FileName"));
      if (downloadFile(source.getPath(), new File(args.get("Path"), args.get("FileName")).getPath(), true) != 0)
        return false;
      if ("1".equals(args.get("DeleteFile")))
        source.delete();
      return true;
    }
    if (name.equals("nd_control_req") && "get_bci_agents_info".equals(args.get("action"))) {
      // no application agent runs on this machine: the header alone
      printStream.print("Tier|Server|Instance|NDHome|Version|DiscoveryTime|LastConnectedTime|LastDisconnectedTime|Pid|AgentType|Status|ServerIP|MachineType");
      return true;
    }
    errMsg.append("Error=message " + name + " is not handled by the agent on this machine;");
    return false;
  }

  private boolean run(String command, OutputStream out) {
    try {
      Process process = new ProcessBuilder("bash", "-c", command).start();
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      Thread errReader = pump(process.getErrorStream(), err);
      Thread outReader = pump(process.getInputStream(), out);
      if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
        process.destroyForcibly();
        errMsg.append("Command timed out after " + timeout + " ms: " + command);
        return false;
      }
      outReader.join();
      errReader.join();
      out.flush();
      if (process.exitValue() != 0) {
        String reason = err.toString(StandardCharsets.UTF_8.name()).trim();
        errMsg.append(reason.isEmpty() ? "Command failed with exit code " + process.exitValue() + ": " + command : reason);
        return false;
      }
      return true;
    } catch (Exception e) {
      errMsg.append("Error in running command " + command + ": " + e);
      return false;
    }
  }

  private static Thread pump(InputStream in, OutputStream out) {
    Thread thread = new Thread(() -> {
      try {
        in.transferTo(out);
      } catch (Exception e) {
        // the process ended
      }
    });
    thread.start();
    return thread;
  }
}
