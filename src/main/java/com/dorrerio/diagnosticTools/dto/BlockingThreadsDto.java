/*
 * Holds blocking statistics for one named thread: how often it blocked others, how often it was
 * blocked, a total blocking time, and stack traces keyed by string. All numeric fields are boxed
 * Long, so an unset value is null rather than 0.
 */
package com.dorrerio.diagnosticTools.dto;

import java.util.Map;

public class BlockingThreadsDto {
	
	private String name;
	private Long blockingCount;
	private Long blockCount;
	private Long totalBlockingTime;
	private Map<String, StackTraceBeanDto> stacktracebean;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Long getBlockingCount() {
		return blockingCount;
	}
	public void setBlockingCount(Long blockingCount) {
		this.blockingCount = blockingCount;
	}
	public Long getBlockCount() {
		return blockCount;
	}
	public void setBlockCount(Long blockCount) {
		this.blockCount = blockCount;
	}
	public Long getTotalBlockingTime() {
		return totalBlockingTime;
	}
	public void setTotalBlockingTime(Long totalBlockingTime) {
		this.totalBlockingTime = totalBlockingTime;
	}
	public Map<String, StackTraceBeanDto> getStacktracebean() {
		return stacktracebean;
	}
	public void setStacktracebean(Map<String, StackTraceBeanDto> stacktracebean) {
		this.stacktracebean = stacktracebean;
	}

}
