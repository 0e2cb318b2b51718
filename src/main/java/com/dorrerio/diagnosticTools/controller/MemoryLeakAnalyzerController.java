/*
 * Serves one REST call, /memoryLeak/start, which starts a memory leak analysis by passing the
 * request body and the firstExecutionTime query value to MemoryLeakAnalyzerActions and returning
 * its text answer.
 */
package com.dorrerio.diagnosticTools.controller;

import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;
import com.dorrerio.diagnosticTools.dto.DiagnosticsToolsDTO;
import com.dorrerio.diagnosticTools.services.impl.MemoryLeakAnalyzerActions;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * REST endpoint to start memory leak analysis with the firstExecutionTime passed by the user and the DiagnosticsToolsDTO details
 **/
@Path("/memoryLeak")
public class MemoryLeakAnalyzerController {


	@POST
	@Path("/start")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public String startMemLeak(DiagnosticsToolsDTO diagnosticToolDto,@QueryParam("firstExecutionTime") String firstExecutionTime) {

		// The actions are bound to the body's TR, not a master TR, and firstExecutionTime goes on
		// as the raw query string, which is null when the parameter is absent.
		MemoryLeakAnalyzerActions memActionsObj = new MemoryLeakAnalyzerActions(diagnosticToolDto.getTr(), DiagnosticConstants.DiagnosticToolEnum.MemoryLeak);
		return memActionsObj.startMemoryLeak(diagnosticToolDto,firstExecutionTime);
	}
}
