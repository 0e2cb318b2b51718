/*
 * Singleton that resumes JFR recordings after a restart and tracks one status-updater thread per
 * recording. startJFRTomcatThread waits in the background for the node name, then calls
 * onTomcatStartUp. That method reads the Tomcat IP and port from a shell script, takes the master
 * test run from the masterInfo collection and lists the stored recordings. For each running or
 * stopped recording that belongs to this node, it starts a JFRStatusUpdater with the time left.
 * Updaters are registered in jfrManagerMap by recording ID, where cancelThread and
 * stopJfrUpdateThread find them, and the start, stop and cancel methods synchronize on the
 * singleton.
 */
package com.dorrerio.diagnosticTools.services.impl;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;
import com.dorrerio.diagnosticTools.dto.JFRinfoDTO;
import com.dorrerio.diagnosticTools.services.DiagnosticRecordsService;

import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pac1.Bean.CmdExec;
import pac1.Bean.DCInfoDTO;

public class JFRManager extends DiagnosticRecordsService {

	private final static Logger logger = LogManager.getLogger(JFRManager.class);
	/**
	 * Putting an ID that is already present replaces the map entry; the earlier updater's thread
	 * is not stopped by this class.
	 */
	public static ConcurrentHashMap<String,JFRStatusUpdater > jfrManagerMap =new ConcurrentHashMap<String, JFRStatusUpdater>();
	private static JFRManager jfrManager=null;

	private JFRManager() {

	}
	/**
	 * The first call also loads advanced settings, passing an error buffer that is not read
	 * afterwards.
	 */
	public static synchronized JFRManager getInstance() {
		if (jfrManager == null) { 
			jfrManager = new JFRManager();

			// load advanced settings
			DiagnosticToolsAdvsettings obj = new DiagnosticToolsAdvsettings();
			obj.getAdvanceSettings(new StringBuffer());
		}

		return jfrManager;
	}

	public synchronized void cancelThread(JFRinfoDTO jfRinfoDTO) {

		try {
			// An unknown ID makes get return null; the resulting NullPointerException is caught
			// and logged.
			jfrManagerMap.get(jfRinfoDTO.getID()).stopThread();

		} catch (Exception e) {
			logger.error("Error while Canceling JFR update thread for ID: {}, error message: {}", jfRinfoDTO.getID(), e.getMessage());
		}
	}
	public synchronized void stopJfrUpdateThread(JFRinfoDTO jfRinfoDTO) {


		try {
			jfrManagerMap.get(jfRinfoDTO.getID()).setStoppedManually(true);
			logger.info("Stopped JFR update thread for ID: {}", jfRinfoDTO.getID());
		} catch (Exception e) {
			logger.error("Error while stopping JFR update thread for ID: {}, error message: {}", jfRinfoDTO.getID(), e.getMessage());
		}
	}
	public synchronized  void startJfrUpdateThread(JFRinfoDTO jfRinfoDTO,int tr,long leftduration ) {

		try {
			// leftduration is in milliseconds, and the thread is named jfr_<pid>_<ID>. Because
			// this method is synchronized, stop and cancel cannot run between the start and the
			// map registration.
			JFRStatusUpdater jfrStatusUpdater = new JFRStatusUpdater(jfRinfoDTO, tr);
			jfrStatusUpdater.setLeftDuration(leftduration);
			Thread thread = new Thread(jfrStatusUpdater);
			thread.setName("jfr_" + jfRinfoDTO.getPid() + "_" + jfRinfoDTO.getID());
			jfrStatusUpdater.setUpdateThread(thread);
			thread.start();

			jfrManagerMap.put(jfRinfoDTO.getID(), jfrStatusUpdater);
			logger.info("Started JFR update thread for ID: {}", jfRinfoDTO.getID());
		} catch (Exception e) {
			logger.error("Error while starting JFR update thread for ID: {}, error message: {}", jfRinfoDTO.getID(), e.getMessage());
		}
	}



	public void startJFRTomcatThread() {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// While the node name is null, each pass sleeps 10 s and decrements count.
					// After 30 such passes count is 0, so the next pass sleeps once more and then
					// calls onTomcatStartUp anyway, about 310 s in. A known node name sets count
					// to 0 and runs it at once.
					int count=30;

					// wait until the node name is known, or give up waiting after 30 tries
					while (true) {
						try {
							if (DCInfoDTO.getInstance().getNodeName()== null )
								Thread.sleep(10000);
							else
								count=0;

							if(count==0) {
								onTomcatStartUp();
								break;
							}

						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						count--;
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects the first output line to be space-separated, with the IP at index 1 and the port at
	 * index 2: "a b 8080" sets IP b and port 8080. No output or an "ERROR" line leaves DCInfoDTO
	 * unchanged, and a non-numeric port throws after the IP is already set.
	 */
	public static void getAndSetTomcatIpAndPort() {
		String[] arrTomcatInfo = {};
		try {
			String shell_name = "neu_get_tomcat_ip_port.sh";
			String args = "$NS_WDIR";
			CmdExec cmdExec = new CmdExec();
			Vector<String> vecData = cmdExec.getResultByCommandExtendedVersionNetHavoc(null, shell_name, args, 1, "netstorm", "root", "nethavoc", "ExitNHProc");

			if (vecData.size() <= 0) {
				return;
			}
			String tomcatInfo = vecData.get(0);
			if (tomcatInfo.startsWith("ERROR")) {
				return;
			}
			arrTomcatInfo = tomcatInfo.split(" ");

			if (arrTomcatInfo.length >= 3) {
				DCInfoDTO.getInstance().setTomcatIP(arrTomcatInfo[1]);
				DCInfoDTO.getInstance().setTomcatPort(Integer.parseInt(arrTomcatInfo[2]));

			}


		} catch (Exception e) {
			logger.error("Exception caught  {}", e);
		}

	}

	public void onTomcatStartUp() {

		try {
			getAndSetTomcatIpAndPort();//get tomcat ip and port

			diagnosticToolEnum = DiagnosticConstants.DiagnosticToolEnum.StartJFR;

			try {
				CrudRepository crudRepository = DBManagerFactory.getDBManagerInstance().getRepository();
				JSONArray jsonArray = crudRepository.find("masterInfo", null);

				if (jsonArray != null && jsonArray.size() > 0) {
					if (((JSONObject) jsonArray.get(0)).get("msg") != null && ((Boolean) ((JSONObject) jsonArray.get(0)).get("status")) != true) {
						logger.error("Error in retrieving data from collection masterInfo. Error message: {}", ((JSONObject) jsonArray.get(0)).get("msg"));
					} else {
						DCInfoDTO.getInstance().setMasterTr(((JSONObject) jsonArray.get(0)).get("masterTr").toString());
					}
				}
			} catch (Exception e) {
				logger.error("Error in retrieving data from collection masterInfo. Error message: {}", e.getMessage());
			}


			// A non-numeric test run makes parseInt throw into the outer catch, and no recording
			// is resumed.
			if (DCInfoDTO.getInstance().getMasterTr() != null) {
				setTr(Integer.parseInt(DCInfoDTO.getInstance().getMasterTr()));

			} else {
				setTr(Integer.parseInt(DCInfoDTO.getInstance().getTestRun()));

			}

			setCollectionName(getTr());

			StringBuffer buffer = new StringBuffer();
			JSONArray list = list(buffer);
			// list reports failure only through the buffer; any text there stops the resume.
			if(buffer.length() >0 ){
				logger.error("Error in getting list from mongo {}",buffer);
				return;
			}

			for (int i = 0; i < list.size(); i++) {

				JSONObject obj = (JSONObject) list.get(i);

				long status = Long.parseLong((obj.get("status")).toString());

				if (status == DiagnosticConstants.StatusEnum.Running.getValue()
						|| status == DiagnosticConstants.StatusEnum.StillRunning.getValue() || status == DiagnosticConstants.StatusEnum.Stopped.getValue() ) {
					// Records with no node name are resumed by every node; records with a node
					// name are resumed only by that node.
					if(obj.get("nodeName") == null || obj.get("nodeName").equals(DCInfoDTO.getInstance().getNodeName())){

						JFRinfoDTO jfRinfoDTO = gson.fromJson(obj.toString(), JFRinfoDTO.class);

						jfRinfoDTO.setID(getOID(obj));

						// Records tagged with a node take the local test run.
						if(obj.get("nodeName") != null && DCInfoDTO.getInstance().getTestRun() != null)
							jfRinfoDTO.setTr(Integer.parseInt(DCInfoDTO.getInstance().getTestRun()));


						// Example: a duration of 600000 that started 240000 ms ago leaves 360000.
						// Once the executed time reaches the duration, the status becomes Stopped
						// and the updater gets 60000 ms.
						long executedDuration = System.currentTimeMillis()-jfRinfoDTO.getStartTS();
						long totalDuration = Long.parseLong(jfRinfoDTO.getDuration());
						long leftduration = totalDuration - executedDuration;

						if( executedDuration >= totalDuration ){
							jfRinfoDTO.setStatus(DiagnosticConstants.StatusEnum.Stopped.getValue());
							leftduration = 60000;
						}

						if (DCInfoDTO.getInstance().getMasterTr() != null) {
							startJfrUpdateThread(jfRinfoDTO,Integer.parseInt(DCInfoDTO.getInstance().getMasterTr()),leftduration);
						}else {
							startJfrUpdateThread(jfRinfoDTO,Integer.parseInt(DCInfoDTO.getInstance().getTestRun()),leftduration);
						}
						// This tests the status read from storage, not the one set above, so only
						// recordings already stored as Stopped are marked as stopped manually
						// right after their updater starts.
						if (status == DiagnosticConstants.StatusEnum.Stopped.getValue() ) {
							stopJfrUpdateThread(jfRinfoDTO);
						}

					}
				}
			}
		} catch (Exception e) {
			logger.error("Error in resuming JFR recordings at start up: ", e);
		}
	}

}
