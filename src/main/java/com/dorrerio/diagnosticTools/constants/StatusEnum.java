/*
 * Five plain status names, kept apart from the numeric DiagnosticConstants.StatusEnum.
 */
package com.dorrerio.diagnosticTools.constants;

public enum StatusEnum {

	UNKNOWN, RUNNING, COMPLETED, STOPPED, COPYING
}
