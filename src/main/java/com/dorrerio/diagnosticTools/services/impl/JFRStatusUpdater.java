/*
 * Watches a running flight recording on its own thread and then moves the finished file off the
 * agent. run wakes every 10 seconds and checks the shared stop flags. At intervals it asks
 * JFRDiagnosticActions whether the recording is still active, writing a progress entry through
 * addLogInMongo each time. When the loop ends normally, copyFromAgent waits a minute, copies the
 * file, deletes the agent copy when it has data, records the final status and calls back the alert
 * side for alert-triggered recordings. Once the try block has been entered, this recording's ID is
 * removed from JFRManager.jfrManagerMap when run finishes.
 */
package com.dorrerio.diagnosticTools.services.impl;

import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;
import com.dorrerio.diagnosticTools.dto.JFRinfoDTO;
import com.dorrerio.diagnosticTools.services.DiagnosticToolsUtility;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

public class JFRStatusUpdater implements Runnable{
	private static final Logger logger = LogManager.getLogger(JFRStatusUpdater.class);
	/**
	 * The DTO feeds every log and copy call, and copyFromAgent writes the end time, actual
	 * duration and status back into it.
	 */
	private JFRinfoDTO jfRinfoDTO;
	private Thread updateThread;
	private int tr = -1;
	/**
	 * Cleared by stopThread from another thread; volatile so the loop sees the change on its next
	 * test.
	 */
	private volatile boolean isThreadRunning = true;
	/**
	 * One buffer is shared by every addLogInMongo call made by this updater, so text from earlier
	 * calls stays in it.
	 */
	private StringBuffer errMsg = new StringBuffer();
	/**
	 * Remaining time in milliseconds; zero makes run take the DTO duration, so a caller can preset
	 * a smaller value with setLeftDuration.
	 */
	private long leftDuration = 0;
	/**
	 * Read after each sleep; when true the loop logs a Stopped entry and ends, and copyFromAgent
	 * still runs.
	 */
	private volatile boolean isStoppedManually = false;
	
	public JFRStatusUpdater(JFRinfoDTO jfRinfoDTO, int tr) {
		this.jfRinfoDTO = jfRinfoDTO;
		this.tr = tr;
	}

	public JFRinfoDTO getJfRinfoDTO() {
		return jfRinfoDTO;
	}

	public void setJfRinfoDTO(JFRinfoDTO jfRinfoDTO) {
		this.jfRinfoDTO = jfRinfoDTO;
	}
	public boolean isStoppedManually() {
		return isStoppedManually;
	}

	public void setStoppedManually(boolean isStoppedManually) {
		this.isStoppedManually = isStoppedManually;
	}

	public Thread getUpdateThread() {
		return updateThread;
	}

	public void setUpdateThread(Thread updateThread) {
		this.updateThread = updateThread;
	}
	
	/**
	 * If the thread is inside Thread.sleep, the interrupt raises InterruptedException, which lands
	 * in run's catch, so copyFromAgent is skipped; between sleeps the loop just exits and the copy
	 * runs.
	 */
	public void stopThread() {
		isThreadRunning = false;
		if (updateThread != null && updateThread.isAlive()) {
            updateThread.interrupt();
		}
	}
	
	public long getLeftDuration() {
		return leftDuration;
	}

	public void setLeftDuration(long leftDuration) {
		this.leftDuration = leftDuration;
	}

	@Override
	public void run() {
		JFRDiagnosticActions jfrDiagnosticActions = new JFRDiagnosticActions(tr, DiagnosticConstants.DiagnosticToolEnum.StartJFR);
		long sleepInterval = 10000;	//10 sec
		// The DTO duration must parse as a long; a non-numeric value throws here, before the try,
		// so its finally does not run.
		if(leftDuration == 0)
			leftDuration = Long.parseLong(jfRinfoDTO.getDuration());
		long showCounter = 0;
		long counter = 0;
		int minFive = 300000;
		try {
			while (isThreadRunning) {
				// More than five minutes left gives a check every 30 sleeps (300000/10000),
				// otherwise every 6 (60000/10000); leftDuration only picks this cadence and never
				// ends the loop by itself.
				if (leftDuration > minFive)
					showCounter = minFive/sleepInterval;
				else
					showCounter = 60000/sleepInterval;
				logger.info("leftDuration = {}, showCounter = {}, counter = {}", leftDuration, showCounter, counter);
				// counter runs 1 to showCounter+1: with showCounter 6 the check fires after the
				// 6th sleep, a 7th sleep passes without one, then the else branch resets counter
				// to 0 without sleeping or decrementing.
				if (showCounter >= counter) {
					counter++;
					logger.debug("Going to Sleep for {} milliseconds. counter = {}", sleepInterval, counter);
					Thread.sleep(sleepInterval);
					
					if(isStoppedManually) {
						jfrDiagnosticActions.addLogInMongo(DiagnosticConstants.LevelEnum.INFO.getValue(), jfRinfoDTO.getModifyBy(), "Recording stopped by user "+
								jfRinfoDTO.getModifyBy(), jfRinfoDTO.getID(), DiagnosticConstants.StatusEnum.Stopped.getValue(), jfRinfoDTO, errMsg);
						logger.debug("Recording stopped manually by user.");
						break;
					}
						
					// A false result means the recording is no longer active, so the loop ends and
					// the copy begins; true only logs progress.
					if(counter % showCounter == 0) {
						if(!jfrDiagnosticActions.showFlightRecording(jfRinfoDTO, jfRinfoDTO.getRecId(), errMsg)) {
							jfrDiagnosticActions.addLogInMongo(DiagnosticConstants.LevelEnum.INFO.getValue(), jfRinfoDTO.getModifyBy(), "Ready to copy..." , jfRinfoDTO.getID(), DiagnosticConstants.StatusEnum.StillRunning.getValue(), jfRinfoDTO, errMsg);
							logger.warn("No recording running for rec ID {} for Object ID {}", jfRinfoDTO.getRecId(), jfRinfoDTO.getID());
							break;
						} else {
							jfrDiagnosticActions.addLogInMongo(DiagnosticConstants.LevelEnum.INFO.getValue(), jfRinfoDTO.getModifyBy(), "Recording in progress..." , jfRinfoDTO.getID(), DiagnosticConstants.StatusEnum.StillRunning.getValue(), jfRinfoDTO, errMsg);
							logger.debug("Executed show command and its running. Object ID = {}", jfRinfoDTO.getID());
						}
					}
				} else {
					counter = 0;
					continue;
				}
				// Drops by 10000 per sleep and may go below zero; once it reaches 300000 or less
				// the 6-sleep cadence applies.
				leftDuration -= sleepInterval;
				logger.debug("Decrementing leftDuration by sleepInterval. New leftDuration = {}", leftDuration);
			}
			// Reached only when the loop ends through stopThread, a manual stop or a failed show
			// check, not through an exception.
			copyFromAgent(jfrDiagnosticActions, jfRinfoDTO);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("An unexpected error occurred", e);
		} finally {
			// Runs after both normal and failed completion, releasing this recording's entry.
			JFRManager.jfrManagerMap.remove(jfRinfoDTO.getID());
		}
	}

	/**
	 * Pause before the first copy attempt and before each retry.
	 */
	private int copyWaitInterval = 60 * 1000; 

	/**
	 * Copies the recording off the agent, retrying while the agent reports a transfer already
	 * running with the same file, and stops on success, on any other failure or on an exception.
	 */
	private void copyFromAgent(JFRDiagnosticActions jfrDiagnosticActions, JFRinfoDTO jfRinfoDTO) {
		JSONObject jsonObject = new JSONObject();
		try {
			// The DTO returned by addLogInMongo replaces the parameter, so the status tested next
			// and the one sent in the callback come from it; -1 is passed as the status.
			jfRinfoDTO = jfrDiagnosticActions.addLogInMongo(DiagnosticConstants.LevelEnum.INFO.getValue(), jfRinfoDTO.getModifyBy(), "Copy started..." , jfRinfoDTO.getID(), -1, jfRinfoDTO, errMsg);
			
			// A manually stopped recording keeps its stored end time; otherwise the end is now and
			// actual duration is truncated to whole seconds, e.g. 65432 ms elapsed gives 65,
			// stored as 65000.
			if(jfRinfoDTO.getStatus() != DiagnosticConstants.StatusEnum.Stopped.getValue()) {
				jfRinfoDTO.setEndTime(System.currentTimeMillis());
			long duration = jfRinfoDTO.getEndTime() - jfRinfoDTO.getStartTS();
			int durationSec = (int) ((duration)/1000);
			jfRinfoDTO.setActualDuration(durationSec*1000);
			jfRinfoDTO.setOperation(DiagnosticConstants.StatusEnum.Completed.getValue());
			}

			Thread.sleep(copyWaitInterval);
			while(true) {
				jsonObject = jfrDiagnosticActions.copyFromAgentToDorrerioServer(jfRinfoDTO);
				logger.info("Copy Status {} .", jsonObject);
				
				if (jsonObject.get(DiagnosticConstants.ResultJsonKeys.status.getValue()).toString().equals(DiagnosticConstants.ResultTypeEnum.SUCCESS.toString())) {
					logger.info("Successfully copied file with ID {} for Recording ID {} from agent server to dorrerio server.", jfRinfoDTO.getID(), jfRinfoDTO.getRecId());
					// A zero-size file skips the delete and is logged as completed at once.
					if(jfRinfoDTO.getFileSize() > 0) {
						jsonObject = jfrDiagnosticActions.deleteFromAgent(jfRinfoDTO);
						logger.info("Delete status {} .", jsonObject);
						if (jsonObject.get(DiagnosticConstants.ResultJsonKeys.status.getValue()).toString().equals(DiagnosticConstants.ResultTypeEnum.SUCCESS.toString())) {
							jfrDiagnosticActions.addLogInMongo(DiagnosticConstants.LevelEnum.INFO.getValue(), jfRinfoDTO.getModifyBy(), "Recording completed successfully", jfRinfoDTO.getID(), DiagnosticConstants.StatusEnum.Completed.getValue(), jfRinfoDTO, errMsg);
							break;
						} else if(jsonObject.get(DiagnosticConstants.ResultJsonKeys.msg.getValue()).toString().contains("already running with same")){
							jfrDiagnosticActions.addLogInMongo(DiagnosticConstants.LevelEnum.WARNING.getValue(), jfRinfoDTO.getModifyBy(), jsonObject.get(DiagnosticConstants.ResultJsonKeys.msg.getValue()).toString() , jfRinfoDTO.getID(),-1, jfRinfoDTO, errMsg);
							Thread.sleep(copyWaitInterval);
						} else {
							logger.error("Failed to Delete file from agent, with ID {} . Error message: {}", jfRinfoDTO.getID(), jsonObject.get(DiagnosticConstants.ResultJsonKeys.msg.getValue()).toString());
							break;
						}
					} else {
						jfrDiagnosticActions.addLogInMongo(DiagnosticConstants.LevelEnum.INFO.getValue(), jfRinfoDTO.getModifyBy(), "Recording completed successfully", jfRinfoDTO.getID(), DiagnosticConstants.StatusEnum.Completed.getValue(), jfRinfoDTO, errMsg);
						break;
					}

				} else if(jsonObject.get(DiagnosticConstants.ResultJsonKeys.msg.getValue()).toString().contains("already running with same")){
					jfrDiagnosticActions.addLogInMongo(DiagnosticConstants.LevelEnum.WARNING.getValue(), jfRinfoDTO.getModifyBy(), jsonObject.get(DiagnosticConstants.ResultJsonKeys.msg.getValue()).toString() , jfRinfoDTO.getID(), -1, jfRinfoDTO, errMsg);
					Thread.sleep(copyWaitInterval);
				} else {
					logger.error("Failed to copy file with ID {} from agent server to dorrerio server. Error message: {}", jfRinfoDTO.getID(), jsonObject.get(DiagnosticConstants.ResultJsonKeys.msg.getValue()).toString());
					break;
				}
			}
		} catch (Exception e) {
			logger.error("Exception occurred while copying file from agent server to dorrerio server. Error message: {}",
					e.getMessage(), e);
			// Any exception, including an interrupt during the waits, records an ErrorCopy status.
			jfrDiagnosticActions.addLogInMongo(DiagnosticConstants.LevelEnum.ERROR.getValue(), jfRinfoDTO.getModifyBy(), "Error in copying recording from agent server: " + e, jfRinfoDTO.getID(), DiagnosticConstants.StatusEnum.ErrorCopy.getValue(), jfRinfoDTO, errMsg);
		} finally {
			// Runs whatever the copy outcome, sending the status last held in the DTO as a string.
			if (DiagnosticConstants.TriggeredBy.ALERT_MANAGER.getValue().equals(jfRinfoDTO.getTriggeredBy())) {
				DiagnosticToolsUtility.callbackFromJFRtoAlert(jfRinfoDTO.getAlertId(), jfRinfoDTO.getUrl(), String.valueOf(jfRinfoDTO.getStatus()));
			}
		}
	}

	
}
