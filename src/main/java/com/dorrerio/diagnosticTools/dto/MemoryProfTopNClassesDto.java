/*
 * Because it is a HashMap, Gson reads and writes it as a flat JSON object of Long values.
 */
package com.dorrerio.diagnosticTools.dto;

import java.util.HashMap;

/**
 * One of the top N classes of a memory profiling session, as the profiler's session file gives it. Every key of the file is kept.
 */
public class MemoryProfTopNClassesDto extends HashMap<String, Long> {
  private static final long serialVersionUID = 1L;
}
