/*
 * Declares two agent kinds, Cmon and Agent, with no attached values.
 */
package com.dorrerio.diagnosticTools.constants;

public enum AgentTypeEnum {
	Cmon,
	Agent;
}
