/*
 * Holds one row of GC pause statistics, made of a time duration, a GC count and a percentage. All
 * three are Strings set by the constructor or the setters, with no validation or parsing.
 */
package com.dorrerio.diagnosticTools.dto;

public class GCPauseTimeDurationBean {

	private String timeDuration;
	private String countGc;
	private String percentage;
	
	public GCPauseTimeDurationBean(String timeDuration, String countGc, String percentage)
	{
		this.timeDuration = timeDuration;
		this.countGc = countGc;
		this.percentage = percentage;
		
	}
	public String getTimeDuration() {
		return timeDuration;
	}
	public void setTimeDuration(String timeDuration) {
		this.timeDuration = timeDuration;
	}
	public String getCountGc() {
		return countGc;
	}
	public void setCountGc(String countGc) {
		this.countGc = countGc;
	}
	public String getPercentage() {
		return percentage;
	}
	public void setPercentage(String percentage) {
		this.percentage = percentage;
	}
		 
	
}
