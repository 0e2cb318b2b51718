/*
 * Because it is a HashMap, Gson maps it to a flat JSON object, and each numeric value must fit in
 * a Long.
 */
package com.dorrerio.diagnosticTools.dto;

import java.util.HashMap;

/**
 * Size and count of one allocation stack trace of a memory profiling session, as the profiler's session file gives it. Every key of the file is kept.
 */
public class MemoryProfStackTraceDto extends HashMap<String, Long> {
  private static final long serialVersionUID = 1L;
}
