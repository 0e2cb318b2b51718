/*
 * Every test class reaches the service only through post, which sends JSON to baseUrl, so
 * startService must have run first. The tomcat field makes that start happen once, however many
 * classes extend this one. Targets from startTarget are kept in one shared list and stopped after
 * each class's tests.
 */
package com.dorrerio.diagnosticTools;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the service once per test run, as its host does: the start class in Jersey's servlet in
 * an embedded Tomcat 9 on a free port, with the work directory the build prepared (NS_WDIR, set by
 * Surefire). Also starts small target JVMs (TargetApp) for the jobs that need one.
 */
public abstract class ServiceTestBase {

  private static Tomcat tomcat;
  protected static String baseUrl;
  protected static final String WORK = System.getProperty("NS_WDIR");
  private static final HttpClient client = HttpClient.newHttpClient();
  private static final List<Process> targets = new ArrayList<>();

  @BeforeAll
  static synchronized void startService() throws Exception {
    // JUnit calls this before every subclass; the null check keeps one server for the whole run,
    // and synchronized guards classes that start in parallel.
    if (tomcat != null)
      return;
    tomcat = new Tomcat();
    tomcat.setBaseDir(WORK + "/tomcat");
    // Port 0 lets the system choose a free port; the real port is read after start.
    tomcat.setPort(0);
    Context context = tomcat.addContext("", null);
    Tomcat.addServlet(context, "diagnosticTools", new ServletContainer(new DiagnosticToolsApplication()));
    context.addServletMappingDecoded("/*", "diagnosticTools");
    // Creates the default connector, without which Tomcat would not listen on any port.
    tomcat.getConnector();
    tomcat.start();
    baseUrl = "http://localhost:" + tomcat.getConnector().getLocalPort();
  }

  @AfterAll
  static synchronized void stopTargets() throws Exception {
    // a plain stop, so that a target's JVM removes its own temporary files (JFR repository)
    for (Process target : targets)
      target.destroy();
    // All targets are signalled before any wait, so they shut down in parallel; clearing the list
    // lets the next class begin with none.
    for (Process target : targets)
      target.waitFor();
    targets.clear();
  }

  protected static HttpResponse<String> post(String path, String json) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(json)).build();
    // Blocking send; the body is returned whatever the HTTP status, so callers judge the outcome
    // by the JSON.
    return client.send(request, HttpResponse.BodyHandlers.ofString());
  }

  /** Starts TargetApp with the given arguments and returns its pid once it runs. */
  protected static long startTarget(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Xmx64m",
        "-cp", new File("target/test-classes").getAbsolutePath(), TargetApp.class.getName()));
    command.addAll(List.of(args));
    // Each start overwrites target-app.log with the new target's output and errors.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(WORK, "target-app.log")).start();
    targets.add(process);
    // A fixed wait, not a readiness check, so a slow start may still be running its first steps.
    Thread.sleep(1500);
    return process.pid();
  }
}
