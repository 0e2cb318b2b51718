/*
 * Names two process kinds, JFR and thread dump, with no values.
 */
package com.dorrerio.diagnosticTools.constants;

public enum ProcessTypeEnum {

	JFR, THREADDUMP;	
}
