/*
 * Exposes two POST endpoints that pass advanced diagnostic settings to DiagnosticToolsAdvsettings,
 * one to save them and one to read them back. Each call builds a new DiagnosticToolsAdvsettings,
 * so no state is shared between requests.
 */
package com.dorrerio.diagnosticTools.controller;

import com.dorrerio.diagnosticTools.dto.DiagnosticToolsAdvSettingsDTO;
import com.dorrerio.diagnosticTools.services.impl.DiagnosticToolsAdvsettings;
import com.google.gson.Gson;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.json.simple.JSONObject;

@Path("/advancedSettings")
public class AdvanceDiagnosticSettings {

	private Gson gson = new Gson();
	
	@POST
	@Path("/save")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public JSONObject advanceDiagnosticSettings(DiagnosticToolsAdvSettingsDTO advSettingsDTO)
	{
		// The whole DTO goes to diagnosticAdvSettings, and its JSONObject reply is returned
		// unchanged.
		DiagnosticToolsAdvsettings advSettings = new DiagnosticToolsAdvsettings();
		return advSettings.diagnosticAdvSettings(advSettingsDTO);
	}
	
	@POST
	@Path("/getSettings")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public JSONObject getAdvanceDiagnosticSettings(DiagnosticToolsAdvSettingsDTO advSettingsDTO)
	{
		DiagnosticToolsAdvsettings advSettings = new DiagnosticToolsAdvsettings();
		// The settings come only from getAdvanceSettings; the request body plays no part, and the
		// error buffer is not read back after the call.
		StringBuffer errMsg = new StringBuffer();
		return advSettings.getAdvanceSettings(errMsg);
	}
	
	
}
