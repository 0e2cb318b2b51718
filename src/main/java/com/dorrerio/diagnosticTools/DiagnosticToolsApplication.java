/*
 * Jersey builds this configuration once at startup. Resources are found by scanning the controller
 * package, and Gson handles JSON bodies. The JFR manager's Tomcat thread is started as a side
 * effect of construction.
 */
package com.dorrerio.diagnosticTools;

import com.dorrerio.diagnosticTools.services.impl.JFRManager;

import org.glassfish.jersey.server.ResourceConfig;

/**
 * The start of the service: registers the REST resources and the JSON provider, and starts the
 * thread that resumes the JFR recordings of the records when Tomcat starts.
 */
public class DiagnosticToolsApplication extends ResourceConfig {

  public DiagnosticToolsApplication() {
    packages("com.dorrerio.diagnosticTools.controller");
    register(GsonJsonProvider.class);
    JFRManager.getInstance().startJFRTomcatThread();
  }
}
