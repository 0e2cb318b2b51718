/*
 * Runs an external GC export jar on a garbage-collection log and turns what it writes into report
 * rows, summary figures and chart points. parseGcFile must run first: it starts the jar twice,
 * waits for CSV.csv and summary.csv, stores their paths in fields and totals the concurrent phases
 * printed on the CSV run's standard output. printCSVFile then reads CSV.csv as before/after line
 * pairs, builds per-type pause rows, a pause summary and a Total row, and calls printCausesData
 * for a pause-time histogram and per-cause sums. printSummaryFile and printCSVLineFile read the
 * stored exports on their own, while readCmdLineFlag reads the raw log and readCmdGcLog only
 * drains and logs a given process. Results build up in the instance's lists, map and concurrent
 * totals, and no method here clears them.
 */
package com.dorrerio.diagnosticTools.services.impl;

import com.dorrerio.diagnosticTools.dto.GCCSVBean;
import com.dorrerio.diagnosticTools.dto.GCCSVLineBean;
import com.dorrerio.diagnosticTools.dto.GCLogCmdCauseData;
import com.dorrerio.diagnosticTools.dto.GCPauseConcurrentBean;
import com.dorrerio.diagnosticTools.dto.GCPauseTimeDurationBean;
import com.dorrerio.diagnosticTools.dto.GCSummaryBean;
import com.dorrerio.diagnosticTools.services.DiagnosticRecordsService;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pac1.Bean.Config;

/**
 * debugLevel is not declared here, so it comes from DiagnosticRecordsService; the info messages in
 * this class are written only when it is above zero, while errors are always logged.
 */
public class GCAnalyzerFileReader extends DiagnosticRecordsService {

	private static final Logger logger = LogManager.getLogger(GCAnalyzerFileReader.class);

	/**
	 * Path of the event export, set by parseGcFile to filePath plus "/CSV.csv"; it stays null
	 * until then, so printCSVFile, printCausesData and printCSVLineFile need parseGcFile to have
	 * run on this instance first.
	 */
	String csvFile = null;
	/**
	 * Path of the summary export, set together with csvFile; printSummaryFile reads it and needs
	 * the same call order.
	 */
	String summaryFile = null;
	/**
	 * Rows for the phase table: parseGcFile adds one row per concurrent-phase line, then each
	 * printCSVFile run appends one row per pause type seen and a final "Total" row, so the
	 * concurrent rows come first.
	 */
	ArrayList<GCLogCmdCauseData> arrGCLogCmdCauseData = new ArrayList<GCLogCmdCauseData>();
	/**
	 * Pause summary rows, one added by each printCSVFile run with the count, average, sum, min and
	 * max of the pauses counted there.
	 */
	ArrayList<GCPauseConcurrentBean> arrGCLogPauseData = new ArrayList<GCPauseConcurrentBean>();
	/**
	 * Concurrent summary, one row added by parseGcFile when at least one concurrent-phase run was
	 * counted.
	 */
	ArrayList<GCPauseConcurrentBean> arrGCLogConcurrentData = new ArrayList<GCPauseConcurrentBean>();
	/**
	 * Histogram rows written by printCausesData, one per non-empty bucket, labelled with bucket
	 * edges in milliseconds.
	 */
	ArrayList<GCPauseTimeDurationBean> arrGCPauseTimeDurationBeanMs = new ArrayList<GCPauseTimeDurationBean>();
	ArrayList<GCPauseTimeDurationBean> arrGCPauseTimeDurationBeanSec = new ArrayList<GCPauseTimeDurationBean>();
	/**
	 * Named figures shared by printCausesData and printCSVFile: a pause-time sum per cause, a
	 * "Total Sum" over the values, then "Avg Pause Time" and "Max Pause Time"; entries are only
	 * added or replaced, never removed.
	 */
	HashMap<String, Double> map = new HashMap<String, Double>();
	/**
	 * Running concurrent-phase totals filled by parseGcFile; printCSVFile folds concurrentCount
	 * and concurrentSum into its collection totals, so they only count if parseGcFile ran before
	 * it.
	 */
	int concurrentCount = 0;
	double concurrentSum = 0;
	String concurrentMin = null;
	String concurrentMax = null;
	/**
	 * Set even when concurrentCount is 0, where 0.0/0 gives NaN; it reaches a bean only in the
	 * nonzero case.
	 */
	Double concurrentAvg = 0.0;
	/**
	 * Per-phase min and max times kept as text, filled and sorted by value in parseGcFile and
	 * later merged into the collection-time range by printCSVFile.
	 */
	ArrayList<String> listMinConcurrent = new ArrayList<String>();
	ArrayList<String> listMaxConcurrent = new ArrayList<String>();

	/** Times kept as text are ordered by their value, so "10.5" comes after "9.1". */
	private static final Comparator<String> BY_VALUE = Comparator.comparingDouble(Double::parseDouble);

	/**
	 * Reads the child's whole standard output before waiting on it, because a child whose pipe
	 * fills up blocks and waitFor would then never return. The text goes only to the log, and only
	 * when debugLevel is above zero; the exit code picks the success or abnormal message. Read and
	 * wait failures are logged, not rethrown, and the reader is closed in every case.
	 */
	public void readCmdGcLog(Process process) {
		StringBuilder output = new StringBuilder();

		// No charset is given, so the platform default decodes the child's output.
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are rejoined with '\n' whatever line ends the child wrote.
				output.append(line + "\n");
			}
			int exitVal = process.waitFor();
			if (exitVal == 0) {

				if (debugLevel > 0)
					logger.info("Success!! Output {}",output.toString());
			}
			else {			
				if (debugLevel > 0)
					logger.info("Abnormal!! Output {}",output.toString());
			}

		}catch (IOException | InterruptedException e) {
			logger.error("Exception {} ",e);
		}
		finally {
			try {
				reader.close();
			}catch (IOException e) {
				logger.error("Exception {} ",e);
			}
		}
	}
	
	
	/**
	 * Starts two runs of the jar on the same log, one writing CSV.csv and one writing summary.csv,
	 * under filePath. Only the CSV run's standard output is parsed here, for the concurrent-phase
	 * table. Throws IllegalStateException when either run cannot read the log.
	 */
	public void parseGcFile(String gcFilePath, String filePath) {
		Process csvProc = null;
		Process summaryProc = null;
		// Both runs use this jar path, made from the work directory that Config reports plus a
		// fixed relative path.
		String jarPath = Config.getWorkPath() + "/thirdparty/gui_signed_jars/gcviewer-1.37-SNAPSHOT.jar";

		// The export paths go into fields because printCSVFile, printCausesData, printCSVLineFile
		// and printSummaryFile read them later, after this method returns.
		csvFile = filePath + "/CSV.csv";
		summaryFile = filePath + "/summary.csv";

		GCLogCmdCauseData gcLogCmdCauseData = null;
		try {
			// Each argument is handed over without shell parsing, so spaces in the paths stay inside
			// one argument. The jar's warnings are discarded: unread, they fill the pipe and block it.
			csvProc = new ProcessBuilder("java", "-jar", jarPath, gcFilePath, csvFile, "-t", "CSV")
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			// The summary run's error stream is merged into its output and both are discarded, so
			// nothing here has to read from it while it runs.
			summaryProc = new ProcessBuilder("java", "-jar", jarPath, gcFilePath, summaryFile, "-t", "SUMMARY")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		} catch (IOException e) {
			logger.error("Exception {} ",e);
		}

		// The CSV run's standard output carries the phase lines parsed below, decoded with the
		// platform default charset.
		BufferedReader stdInput=new BufferedReader(new InputStreamReader(csvProc.getInputStream()));
		
	    String itrLine; 
	    // For each line in turn, fData takes the first word before the colon and sData the text
	    // after it.
	    String fData= null; 
	    String sData=null;

		String[] gcCause = null;

		// Collecting the stream blocks until the child closes its output; both runs are then waited
		// for, so CSV.csv and summary.csv are complete before they are read. A run that cannot read
		// the log exits non-zero and leaves no export, or an earlier log's, so the log is refused.
		List<String> phaseLines = stdInput.lines().collect(Collectors.toList());
		// The IllegalStateException is not one of the caught types, so it leaves parseGcFile
		// before any line is parsed and before the concurrent fields change.
		try {
			stdInput.close();
			int csvExit = csvProc.waitFor();
			if (summaryProc.waitFor() != 0 || csvExit != 0)
				throw new IllegalStateException("GCViewer could not read " + gcFilePath);
		} catch (InterruptedException | IOException e) {
			logger.error("Exception {} ",e);
		}
		ListIterator<String> listIterator = phaseLines.listIterator();
		while (listIterator.hasNext()) {
			itrLine = listIterator.next();
			// A line is split at ':'. The first word before the colon names the phase. The part
			// after it holds whitespace-separated columns, used in the order count, avg, sum, min,
			// max. For example, "CMS-concurrent-mark: 4 0.5 2.0 0.1 0.9" gives count 4, sum 2.0,
			// min "0.1" and max "0.9". A line without a colon is skipped.
			String[] strToken = itrLine.split(":");
			if (strToken.length < 2) continue;
			// Only strToken[1] is used, so text after a second colon on the same line is ignored.
			String[] fsData = strToken[0].split(" ");
			sData = strToken[1];
			fData = fsData[0];
			// Trimming first keeps a leading space from making an empty first column, so
			// calculateData[0] is the count.
			String[] calculateData = sData.trim().split("\\s+");
			// The five CMS phase names are compared ignoring case; a matching line must carry at
			// least five columns after the colon, since all five are indexed.
			if (fData.equalsIgnoreCase("CMS-concurrent-abortable-preclean")
					|| fData.equalsIgnoreCase("CMS-concurrent-mark") || fData.equalsIgnoreCase("CMS-concurrent-preclean")
					|| fData.equalsIgnoreCase("CMS-concurrent-reset")
					|| fData.equalsIgnoreCase("CMS-concurrent-sweep")) {
				// fData holds no spaces, so gcCause[0] is fData itself and the row is named after
				// the phase as written.
				gcCause = fData.split("\\s+");
				gcLogCmdCauseData = new GCLogCmdCauseData(gcCause[0], calculateData[0], calculateData[1],
						calculateData[2], calculateData[3], calculateData[4]);
				// Counts add as integers and sums as doubles, while min and max stay text so the
				// rows show them as printed.
				concurrentCount += (Integer.parseInt(calculateData[0]));
				concurrentSum += (Double.parseDouble(calculateData[2]));
				listMinConcurrent.add(calculateData[3]);
				listMaxConcurrent.add(calculateData[4]);
				arrGCLogCmdCauseData.add(gcLogCmdCauseData);
			} else if (fsData.length != -1) {

				// Other lines are matched on the second word before the colon. A line whose first
				// part has one word throws ArrayIndexOutOfBoundsException at fsData[1]; it is
				// logged and the line skipped, and the same holds for a matching line with fewer
				// than five columns. The totals are untouched then, because the row is built
				// before any total changes.
				try {
					
					// Such a line, for example one whose first part is "GC concurrent-mark-end",
					// is shown under the fixed name "Concurrent Mark" and counted into the same
					// totals as the CMS phases.
					if (fsData[1].equalsIgnoreCase("concurrent-mark-end")) {
						gcLogCmdCauseData = new GCLogCmdCauseData("Concurrent Mark", calculateData[0], calculateData[1],
								calculateData[2], calculateData[3], calculateData[4]);

						concurrentCount = (concurrentCount + (Integer.parseInt(calculateData[0])));
						concurrentSum = (concurrentSum + (Double.parseDouble(calculateData[2])));
						listMinConcurrent.add(calculateData[3]);
						listMaxConcurrent.add(calculateData[4]);
						arrGCLogCmdCauseData.add(gcLogCmdCauseData);
					}
				}catch(ArrayIndexOutOfBoundsException e) {
				logger.error("Exception {} ",e);
				}

			}

		}

		// The average is over all counted phase runs, not over rows: mark with 4 runs summing 2.0
		// and sweep with 2 runs summing 1.0 give 3.0/6 = 0.5.
		concurrentAvg = concurrentSum / concurrentCount;
		if (concurrentCount != 0) {
			// Sorting by value puts the smallest min first and the largest max last: mins "0.1"
			// and "0.05" give "0.05".
			Collections.sort(listMinConcurrent, BY_VALUE);
			Collections.sort(listMaxConcurrent, BY_VALUE);
			concurrentMax = listMaxConcurrent.get(listMaxConcurrent.size() - 1);
			concurrentMin = listMinConcurrent.get(0);
			GCPauseConcurrentBean concurrentBean = new GCPauseConcurrentBean(Integer.toString(concurrentCount),
					Double.toString(concurrentAvg), Double.toString(concurrentSum), concurrentMin, concurrentMax);
			arrGCLogConcurrentData.add(concurrentBean);
		}
		// Drops any null entries from the phase rows before the print methods append to them.
		arrGCLogCmdCauseData.removeAll(Collections.singleton(null));
	
		
	}

	/**
	 * Counts the pauses in CSV.csv into ten buckets whose width follows maxValue, the largest
	 * pause in whole milliseconds, and adds a row for each non-empty bucket. It also adds the
	 * pause times to map per cause and stores their total. printCSVFile calls it with its own max
	 * and pair count, so countline is the number of event pairs, and a zero count comes with no
	 * pauses and no rows. The file is read again from the start, separately from the caller's
	 * reader.
	 */
	public void printCausesData(int maxValue,int countline) {
		
		if (debugLevel > 0)
			logger.info("Method called.");
			
		String csvLine = null;
		GCCSVBean gcBean = null;
		Double totalSum= 0.0;
		Double causeSum;
		FileReader reader = null;
		BufferedReader br = null;
		ArrayList<GCCSVBean> arGCBean = new ArrayList<GCCSVBean>();

		// csvFile must already be set by parseGcFile; an empty path skips reading and only logs
		// when debugLevel is above zero.
		if (!csvFile.isEmpty()) {

			try {
				reader = new FileReader(csvFile);
				br = new BufferedReader(reader);
				// Skips the header line before the event pairs.
				br.readLine();
				csvLine = null;
				int lineNum10 = 0;
				int lineNum20 = 0;
				int lineNum30 = 0;
				int lineNum40 = 0;
				int lineNum50 = 0;
				int lineNum60 = 0;
				int lineNum70 = 0;
				int lineNum80 = 0;
				int lineNum90 = 0;
				int lineNum100 = 0;
				// each GC event spans two CSV lines: before and after the collection
				while ((csvLine = br.readLine()) != null) {
					// nextCsvLine is the second line of the pair; its first two columns go into
					// the bean as the after-collection values.
					String nextCsvLine = br.readLine();
					String[] fields = csvLine.split(",");
					String[] nextFields = nextCsvLine.split(",");
					// Only the first space splits, so "GC (Allocation Failure)" gives "GC" and
					// "(Allocation Failure)", and removing the parentheses leaves "Allocation
					// Failure"; "Full GC (Allocation Failure)" gives "Full" and "GC Allocation
					// Failure".
					String[] timeParts = fields[4].split(" ", 2);

					// pause times in scientific notation are written out in plain form
					if (fields[3].contains("E") || fields[3].contains("e")) {
						// For example "1.5E-4" becomes "0.00015"; BigDecimal.toString keeps E form
						// only for very small or very large values, such as "1.5E-8".
						Double d = Double.valueOf(fields[3]);
						BigDecimal bd = BigDecimal.valueOf(d.doubleValue());
						gcBean = new GCCSVBean(fields[0], fields[1], fields[2], timeParts[0],
								timeParts[1].replaceAll("\\(|\\)", ""), nextFields[0], nextFields[1], bd.toString(),
								"");
					} else {
						gcBean = new GCCSVBean(fields[0], fields[1], fields[2], timeParts[0],
								timeParts[1].replaceAll("\\(|\\)", ""), nextFields[0], nextFields[1], fields[3], "");
					}
					
					// Column 3 is in seconds, and times 1000 it is in milliseconds. Up to 100 ms
					// maxValue gives 10 ms buckets, up to 1000 ms it gives 100 ms buckets, and
					// above that 1000 ms buckets. For example, with maxValue 250, a pause of 0.137
					// s is 137 ms and is counted in lineNum20, the 101-200 bucket.
					if (maxValue <= 100) {
						// The first bucket has no lower edge, so a pause of 0 ms or exactly 10 ms
						// counts here; each later bucket excludes its lower edge and includes its
						// upper one.
						if ((Double.parseDouble(fields[3])) * 1000 <= 10) {
			            	lineNum10++;
						}	
					if ((Double.parseDouble(fields[3])) * 1000 > 10 && (Double.parseDouble(fields[3])) * 1000 <= 20) {
						lineNum20++;
			            
						}	
					if ((Double.parseDouble(fields[3])) * 1000 > 20 && (Double.parseDouble(fields[3])) * 1000 <= 30) {
						lineNum30++;
						}
					if ((Double.parseDouble(fields[3])) * 1000 > 30 && (Double.parseDouble(fields[3])) * 1000 <= 40) {
						lineNum40++; 
						}	
					if ((Double.parseDouble(fields[3])) * 1000 > 40 && (Double.parseDouble(fields[3])) * 1000 <= 50) {
						lineNum50++;
						}	
					if ((Double.parseDouble(fields[3])) * 1000 > 50 && (Double.parseDouble(fields[3])) * 1000 <= 60) {
						lineNum60++;
							}		
					if ((Double.parseDouble(fields[3])) * 1000 > 60 && (Double.parseDouble(fields[3])) * 1000 <= 70) {
						lineNum70++;
						}
					if ((Double.parseDouble(fields[3])) * 1000 > 70 && (Double.parseDouble(fields[3])) * 1000 <= 80) {
						lineNum80++;
						}
					if ((Double.parseDouble(fields[3])) * 1000 > 80 && (Double.parseDouble(fields[3])) * 1000 <= 90) {
						lineNum90++;
						}
					if ((Double.parseDouble(fields[3])) * 1000 > 90 && (Double.parseDouble(fields[3])) * 1000 <= 100) {
						lineNum100++;
						}
					}else if (maxValue <= 1000 && maxValue > 100) {
						// The same ten counters at 100 ms width; only the edges differ from the
						// group above.
						if ((Double.parseDouble(fields[3])) * 1000 <= 100) {
			            	lineNum10++;
						}	
					if ((Double.parseDouble(fields[3])) * 1000 > 100 && (Double.parseDouble(fields[3])) * 1000 <= 200) {
						lineNum20++;
			            
						}	
					if ((Double.parseDouble(fields[3])) * 1000 > 200 && (Double.parseDouble(fields[3])) * 1000 <= 300) {
						lineNum30++;
						}
					if ((Double.parseDouble(fields[3])) * 1000 > 300 && (Double.parseDouble(fields[3])) * 1000 <= 400) {
						lineNum40++; 
						}	
					if ((Double.parseDouble(fields[3])) * 1000 > 400 && (Double.parseDouble(fields[3])) * 1000 <= 500) {
						lineNum50++;
						}	
					if ((Double.parseDouble(fields[3])) * 1000 > 500 && (Double.parseDouble(fields[3])) * 1000 <= 600) {
						lineNum60++;
							}		
					if ((Double.parseDouble(fields[3])) * 1000 > 600 && (Double.parseDouble(fields[3])) * 1000 <= 700) {
						lineNum70++;
						}
					if ((Double.parseDouble(fields[3])) * 1000 > 700 && (Double.parseDouble(fields[3])) * 1000 <= 800) {
						lineNum80++;
						}
					if ((Double.parseDouble(fields[3])) * 1000 > 800 && (Double.parseDouble(fields[3])) * 1000 <= 900) {
						lineNum90++;
						}
					if ((Double.parseDouble(fields[3])) * 1000 > 900 && (Double.parseDouble(fields[3])) * 1000 <= 1000) {
						lineNum100++;
						}	
					}else {
						// The same ten counters at 1000 ms width; pauses above 10000 ms fall in
						// none of them.
						if ((Double.parseDouble(fields[3])) * 1000 <= 1000) {
			            	lineNum10++;
						}	
					if ((Double.parseDouble(fields[3])) * 1000 > 1000 && (Double.parseDouble(fields[3])) * 1000 <= 2000) {
						lineNum20++;
			            
						}	
					if ((Double.parseDouble(fields[3])) * 1000 > 2000 && (Double.parseDouble(fields[3])) * 1000 <= 3000) {
						lineNum30++;
						}
					if ((Double.parseDouble(fields[3])) * 1000 > 3000 && (Double.parseDouble(fields[3])) * 1000 <= 4000) {
						lineNum40++; 
						}	
					if ((Double.parseDouble(fields[3])) * 1000 > 4000 && (Double.parseDouble(fields[3])) * 1000 <= 5000) {
						lineNum50++;
						}	
					if ((Double.parseDouble(fields[3])) * 1000 > 5000 && (Double.parseDouble(fields[3])) * 1000 <= 6000) {
						lineNum60++;
							}		
					if ((Double.parseDouble(fields[3])) * 1000 > 6000 && (Double.parseDouble(fields[3])) * 1000 <= 7000) {
						lineNum70++;
						}
					if ((Double.parseDouble(fields[3])) * 1000 > 7000 && (Double.parseDouble(fields[3])) * 1000 <= 8000) {
						lineNum80++;
						}
					if ((Double.parseDouble(fields[3])) * 1000 > 8000 && (Double.parseDouble(fields[3])) * 1000 <= 9000) {
						lineNum90++;
						}
					if ((Double.parseDouble(fields[3])) * 1000 > 9000 && (Double.parseDouble(fields[3])) * 1000 <= 10000) {
						lineNum100++;
						}	
					}
					arGCBean.add(gcBean);
				}
				
				// Rows are added in bucket order, only for buckets holding at least one pause. The
				// percentage is the bucket count over countline in float: 3 of 12 pairs gives
				// "25.0%". The labels show whole-number edges, so "11-20" covers pauses over 10
				// and up to 20 ms.
				if (maxValue <= 100) {
					if(lineNum10 != 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean= new GCPauseTimeDurationBean("0-10",String.valueOf(lineNum10),String.valueOf(((float)lineNum10*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean);
					}
				
					if(lineNum20!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean1= new GCPauseTimeDurationBean("11-20",String.valueOf(lineNum20),String.valueOf(((float)lineNum20*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean1);
					}
					
					if(lineNum30!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean2= new GCPauseTimeDurationBean("21-30",String.valueOf(lineNum30),String.valueOf(((float)lineNum30*100/countline))+"%");
                    	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean2);
					}
					
					if(lineNum40!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean3= new GCPauseTimeDurationBean("31-40",String.valueOf(lineNum40),String.valueOf(((float)lineNum40*100/countline))+"%");
                    	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean3);
					}
					
					if(lineNum50!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean4= new GCPauseTimeDurationBean("41-50",String.valueOf(lineNum50),String.valueOf(((float)lineNum50*100/countline))+"%");
                    	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean4);
					}
					
					if(lineNum60!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean5= new GCPauseTimeDurationBean("51-60",String.valueOf(lineNum60),String.valueOf(((float)lineNum60*100/countline))+"%");
                    	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean5);
					}
					
					
					if(lineNum70!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean6= new GCPauseTimeDurationBean("61-70",String.valueOf(lineNum70),String.valueOf(((float)lineNum70*100/countline))+"%");
                    	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean6);
					}
					if(lineNum80!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean7= new GCPauseTimeDurationBean("71-80",String.valueOf(lineNum80),String.valueOf(((float)lineNum80*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean7);
					}
					if(lineNum90!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean8= new GCPauseTimeDurationBean("81-90",String.valueOf(lineNum90),String.valueOf(((float)lineNum90*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean8);
					}

					if(lineNum100!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean9= new GCPauseTimeDurationBean("91-100",String.valueOf(lineNum100),String.valueOf(((float)lineNum100*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean9);
					}
					
					}
				
				// The three maxValue tests match the ones in the loop and do not overlap, so each
				// call adds rows from exactly one group.
				if(maxValue <= 1000 && maxValue > 100) {
					if(lineNum10 != 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean= new GCPauseTimeDurationBean("0-100",String.valueOf(lineNum10),String.valueOf(((float)lineNum10*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean);
					}
				
					if(lineNum20!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean1= new GCPauseTimeDurationBean("101-200",String.valueOf(lineNum20),String.valueOf(((float)lineNum20*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean1);
					}
					
					if(lineNum30!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean2= new GCPauseTimeDurationBean("201-300",String.valueOf(lineNum30),String.valueOf(((float)lineNum30*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean2);
					}
					
					if(lineNum40!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean3= new GCPauseTimeDurationBean("301-400",String.valueOf(lineNum40),String.valueOf(((float)lineNum40*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean3);
					}
					
					if(lineNum50!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean4= new GCPauseTimeDurationBean("401-500",String.valueOf(lineNum50),String.valueOf(((float)lineNum50*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean4);
					}
					
					if(lineNum60!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean5= new GCPauseTimeDurationBean("501-600",String.valueOf(lineNum60),String.valueOf(((float)lineNum60*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean5);
					}
					
					
					if(lineNum70!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean6= new GCPauseTimeDurationBean("601-700",String.valueOf(lineNum70),String.valueOf(((float)lineNum70*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean6);
					}
					if(lineNum80!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean7= new GCPauseTimeDurationBean("701-800",String.valueOf(lineNum80),String.valueOf(((float)lineNum80*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean7);
					}
					if(lineNum90!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean8= new GCPauseTimeDurationBean("801-900",String.valueOf(lineNum90),String.valueOf(((float)lineNum90*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean8);
					}

					if(lineNum100!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean9= new GCPauseTimeDurationBean("901-1000",String.valueOf(lineNum100),String.valueOf(((float)lineNum100*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean9);
					}
				}
				
				// Above 1000 ms the labels step by 1000 ms up to 10000.
				if(maxValue > 1000) {
					if(lineNum10 != 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean= new GCPauseTimeDurationBean("0-1000",String.valueOf(lineNum10),String.valueOf(((float)lineNum10*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean);
					}
				
					if(lineNum20!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean1= new GCPauseTimeDurationBean("1001-2000",String.valueOf(lineNum20),String.valueOf(((float)lineNum20*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean1);
					}
					
					if(lineNum30!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean2= new GCPauseTimeDurationBean("2001-3000",String.valueOf(lineNum30),String.valueOf(((float)lineNum30*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean2);
					}
					
					if(lineNum40!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean3= new GCPauseTimeDurationBean("3001-4000",String.valueOf(lineNum40),String.valueOf(((float)lineNum40*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean3);
					}
					
					if(lineNum50!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean4= new GCPauseTimeDurationBean("4001-5000",String.valueOf(lineNum50),String.valueOf(((float)lineNum50*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean4);
					}
					
					if(lineNum60!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean5= new GCPauseTimeDurationBean("5001-6000",String.valueOf(lineNum60),String.valueOf(((float)lineNum60*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean5);
					}
					
					
					if(lineNum70!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean6= new GCPauseTimeDurationBean("6001-7000",String.valueOf(lineNum70),String.valueOf(((float)lineNum70*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean6);
					}
					if(lineNum80!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean7= new GCPauseTimeDurationBean("7001-8000",String.valueOf(lineNum80),String.valueOf(((float)lineNum80*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean7);
					}
					if(lineNum90!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean8= new GCPauseTimeDurationBean("8001-9000",String.valueOf(lineNum90),String.valueOf(((float)lineNum90*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean8);
					}

					if(lineNum100!= 0) {
						GCPauseTimeDurationBean gcpausetimedurationBean9= new GCPauseTimeDurationBean("9001-10000",String.valueOf(lineNum100),String.valueOf(((float)lineNum100*100/countline))+"%");
	                	arrGCPauseTimeDurationBeanMs.add(gcpausetimedurationBean9);
					}

					}

				// total pause time per GC cause
				for (GCCSVBean gccsvBean : arGCBean) { 
					// map keeps one running sum per cause: two beans with the same cause and
					// getTime values 0.01 and 0.02 leave 0.03 under that cause, added to whatever
					// an earlier call left there.
					if(map.containsKey(gccsvBean.getGcCause())) { 
						causeSum = map.get(gccsvBean.getGcCause()); 
						causeSum = causeSum+Double.valueOf(gccsvBean.getTime()); 
						map.put(gccsvBean.getGcCause(), causeSum); 
					}else { 
						map.put(gccsvBean.getGcCause(),	Double.valueOf(gccsvBean.getTime())); 
						} 
					}
				// The total runs over every value in map. On a first call that is only the cause
				// sums, because printCSVFile puts "Avg Pause Time" and "Max Pause Time" after this
				// call; a later call would add those in as well.
				for (Double f : map.values()) { 
					totalSum = totalSum + f; } map.put("Total Sum", totalSum);
				
				
			} catch (FileNotFoundException e) {
				// A missing file is logged and nothing is added to the histogram or to map.
				logger.error("Exception {} ",e);
				if (debugLevel > 0)
					logger.info("File Not Found");
			} catch (IOException e) {
				logger.error("Exception {} ",e);
			} finally {
				try {
					if (reader != null)
						reader.close();
					if (br != null)
						br.close();
				} catch (IOException e) {
					logger.error("Exception {} ",e);
				}
			}

		} else {
			if (debugLevel > 0)
				logger.info("CSV file does not contain data");
		}
	}
	
	/**
	 * Reads CSV.csv as before/after line pairs and returns one bean per event, with the memory it
	 * freed as the last value. Along the way it groups pause times by event type and calls
	 * printCausesData with the largest pause and the pair count. Then, depending on whether any G1
	 * pause time was seen, it adds per-type rows and a "Total" row to arrGCLogCmdCauseData, a
	 * pause summary to arrGCLogPauseData and the average and max pause to map. Read failures are
	 * logged, and the beans read so far are returned.
	 */
	public ArrayList<GCCSVBean> printCSVFile() {
		
		if (debugLevel > 0)
			logger.info("Method called.");
		String csvLine = null;
		GCCSVBean gcBean = null;
		ArrayList<GCCSVBean> arGCBean = new ArrayList<GCCSVBean>();
		FileReader reader = null;
		BufferedReader br = null;

		// With an empty csvFile nothing is read and an empty list is returned.
		if (!csvFile.isEmpty()) {

			try {
				reader = new FileReader(csvFile);
				br = new BufferedReader(reader);
				br.readLine();
				csvLine = null;
				int lineNum = 0;
				Double sumGCTypeAllocation=(double) 0;
				int countGCTypeAllocation=0;
				Double sumFullGCTypeAllocation=(double) 0;
				int countFullGCTypeAllocation=0;
				Double sumGCTypeInitialMark=(double) 0;
				int countGCTypeInitialMark=0;
				Double sumGCTypeFinalRemark=(double) 0;
				int countGCTypeFinalRemark=0;
				Double avgGCTypeFinalRemark=(double) 0;
				Double avgGCTypeAllocation=(double) 0;
				Double avgFullGCTypeAllocation=(double) 0;
				Double avgGCTypeInitialMark=(double) 0;
				Double avgPauseGCTime=(double) 0;
				String minGCTypeFinalRemark=null;
				String minGCTypeAllocation=null;
				String minFullGCTypeAllocation=null;
				String minGCTypeInitialMark=null;
				String maxGCTypeFinalRemark=null;
				String maxGCTypeAllocation=null;
				String maxFullGCTypeAllocation=null;
				String maxGCTypeInitialMark=null;
				// Row labels for the non-G1 types are fixed here; the assignments in the loop set
				// the same values again.
				String gcTypeAllocationName="Young GC";
				String gcTypeInitialmarkName="Initial Mark";
				String gcTypeFinalRemarkName="Final Remark";
				String fullgcTypeAllocationName="Full GC";
				int countG1GCTypeCleanup=0;
				int countG1GCTypeYoungType=0;
				int countG1GCTypeMixed=0;
				int countG1GCTypeFinalRemark=0;
				int countG1GCTypeInitialmark=0;
				// G1 row labels stay null until an event of that type is read, and each row is
				// built only when its count is nonzero, so a null label never reaches a row.
				String gcG1GCTypeInitialmarkName=null;
				String gcG1GCTypeFinalRemarkName=null;
				String gcG1GCTypeYoungTypeName=null;
				String gcG1GCTypeCleanupName=null;
				String gcG1GCTypeMixedName=null;
				Double sumG1GCTypeMixed=(double) 0;
				Double sumG1GCTypeYoungType=(double) 0;
				Double sumG1GCTypeCleanup=(double) 0;
				Double sumG1GCTypeInitialmark=(double) 0;
				Double sumG1GCTypeFinalRemark=(double) 0;
				Double avgG1GCTypeMixed=(double) 0;
				Double avgG1GCTypeYoungType=(double) 0;
				Double avgG1GCTypeCleanup=(double) 0;
				Double avgG1GCTypeInitialmark=(double) 0;
				Double avgG1GCTypeFinalRemark=(double) 0;
				String minG1GCCleanup=null;
				String maxG1GCCleanup=null;
				String minG1GCFinalType=null;
				String maxG1GCFinalType=null;
				String minG1GCInitialType=null;
				String maxG1GCInitialType=null;
				String minG1GCYoung=null;
				String maxG1GCYoung=null;
				String minG1GCMixed=null;
				String maxG1GCMixed=null;
				List<String> listAllocationTypegc = new ArrayList<String>();
				List<String> listInitialType = new ArrayList<String>();
				List<String> listFinalType = new ArrayList<String>();
				List<String> listAllocationTypeFullgc = new ArrayList<String>();
				List<String> listG1GCYoung = new ArrayList<String>();
				List<String> listG1GCInitialType = new ArrayList<String>();
				List<String> listG1GCFinalType = new ArrayList<String>();
				List<String> listG1GCCleanup = new ArrayList<String>();
				List<String> listG1GCMixed = new ArrayList<String>();
				// Every pause time as text, used for the overall min and max and, through
				// totalCollectionTimeList, for the collection range.
				List<String> maxPauseTimeList = new ArrayList<String>();
				List <String> totalCollectionTimeList = new ArrayList<String>();
				// Metadata-threshold pause lists; listMeatadataMinorGC later gathers all
				// minor-type pauses to find their range.
				List <String> listMeatadataFullGc = new ArrayList<String>();
				List <String> listMeatadataGc = new ArrayList<String>();
				List <String> listMeatadataMinorGC = new ArrayList<String>();
				String fullgcTypeMetadataName=null;
			    double sumFullGCTypeMetadata= 0;
			    int countFullGCTypeMetadata = 0;
			    Double avgFullGCTypeMetadata=(double) 0;
			    String minFullMeatadataType=null;
			    String maxFullMeatadataType=null;
			    double sumGCTypeMetadata= 0;
			    int countGCTypeMetadata = 0;
			    String maxPauseTime=null;
			    String minPauseTime=null;
			    
				int countline=0;
				// each GC event spans two CSV lines: before and after the collection
				while ((csvLine = br.readLine()) != null) {

					String nextCsvLine = br.readLine();
					String[] fields = csvLine.split(",");
					String[] nextFields = nextCsvLine.split(",");
					String[] timeParts = fields[4].split(" ", 2);
					// Freed memory is the before value minus the after value of column 1, read as
					// whole numbers in int range: 5120 before and 2048 after gives 3072.
					int reclaimeByte = Integer.parseInt(fields[1]) - Integer.parseInt(nextFields[1]);
                    Double doubleStrVal=0.0;
                    String stringStrVal=null;
                    // countline counts pairs, not lines; it becomes the divisor for the histogram
                    // percentages.
                    countline = countline+1;
					// doubleStrVal and stringStrVal are set only for times in E form; the type
					// branches below reuse them in that case and parse column 3 again otherwise.
					if (fields[3].contains("E") || fields[3].contains("e")) {
						Double d = Double.parseDouble(fields[3]);
						doubleStrVal = d;
						BigDecimal bd = BigDecimal.valueOf(d.doubleValue());
	                    stringStrVal = bd.toString();
	                    maxPauseTimeList.add(stringStrVal);
						gcBean = new GCCSVBean(fields[0], fields[1], fields[2], timeParts[0],
								timeParts[1].replaceAll("\\(|\\)", ""), nextFields[0], nextFields[1], stringStrVal,
								String.valueOf(reclaimeByte));
						
					} else {
						maxPauseTimeList.add(fields[3]);
						gcBean = new GCCSVBean(fields[0], fields[1], fields[2], timeParts[0],
								timeParts[1].replaceAll("\\(|\\)", ""), nextFields[0], nextFields[1], fields[3],
								String.valueOf(reclaimeByte));
					}
					
					// Event types are matched on the whole column-4 text, some exactly and the G1
					// ones ignoring case. A type that matches none of them still gets its bean and
					// counts in the overall min, max and histogram, but in no type row or pause
					// sum.
					if (fields[4].equals("GC (Allocation Failure)")) { 
						countGCTypeAllocation=countGCTypeAllocation+1;
						gcTypeAllocationName="Young GC";
						if (fields[3].contains("E") || fields[3].contains("e")) {
							sumGCTypeAllocation=sumGCTypeAllocation+doubleStrVal;
							listAllocationTypegc.add(stringStrVal);	
						}else {
							sumGCTypeAllocation=sumGCTypeAllocation+Double.parseDouble(fields[3]);
							listAllocationTypegc.add(fields[3]);
						}
					}else if (fields[4].equals("Full GC (Allocation Failure)")) { 
						countFullGCTypeAllocation=countFullGCTypeAllocation+1;
						fullgcTypeAllocationName="Full GC";
						if (fields[3].contains("E") || fields[3].contains("e")) {
							sumFullGCTypeAllocation=sumFullGCTypeAllocation+doubleStrVal;
							listAllocationTypeFullgc.add(stringStrVal);	
						}else {
							sumFullGCTypeAllocation=sumFullGCTypeAllocation+Double.parseDouble(fields[3]);
							listAllocationTypeFullgc.add(fields[3]);
						}
					} else if (fields[4].equals("GC (CMS Initial Mark)")) { 
						countGCTypeInitialMark=countGCTypeInitialMark+1;
						gcTypeInitialmarkName="Initial Mark";
						if (fields[3].contains("E") || fields[3].contains("e")) {
							sumGCTypeInitialMark=sumGCTypeInitialMark+doubleStrVal;
							listInitialType.add(stringStrVal);
						}else {
							sumGCTypeInitialMark=sumGCTypeInitialMark+Double.parseDouble(fields[3]);
							listInitialType.add(fields[3]);
						}
					} else if (fields[4].equals("GC (CMS Final Remark)")) { 
						countGCTypeFinalRemark=countGCTypeFinalRemark+1;
						gcTypeFinalRemarkName="Final Remark";
						if (fields[3].contains("E") || fields[3].contains("e")) {
							 sumGCTypeFinalRemark=sumGCTypeFinalRemark+doubleStrVal;
							 listFinalType.add(stringStrVal);
						}else {
							sumGCTypeFinalRemark=sumGCTypeFinalRemark+Double.parseDouble(fields[3]);
							listFinalType.add(fields[3]);
						}
						
					}else if (fields[4].equalsIgnoreCase("GC pause (G1 Evacuation Pause) (young)")) {
						countG1GCTypeYoungType=countG1GCTypeYoungType+1;
						gcG1GCTypeYoungTypeName = "Young GC";
						if (fields[3].contains("E") || fields[3].contains("e")) {
							sumG1GCTypeYoungType=sumG1GCTypeYoungType+doubleStrVal;
							listG1GCYoung.add(stringStrVal);
						}else {
							sumG1GCTypeYoungType=sumG1GCTypeYoungType+Double.parseDouble(fields[3]);
							listG1GCYoung.add(fields[3]);
						}
					}else if (fields[4].equals("Full GC (Metadata GC Threshold)")) {
						countFullGCTypeMetadata = countFullGCTypeMetadata+1;
						fullgcTypeMetadataName = "Full GC States";
						if (fields[3].contains("E") || fields[3].contains("e")) {
							sumFullGCTypeMetadata = sumFullGCTypeMetadata+doubleStrVal;
							listMeatadataFullGc.add(stringStrVal);
						}else {
							sumFullGCTypeMetadata = sumFullGCTypeMetadata+Double.parseDouble(fields[3]);
							listMeatadataFullGc.add(fields[3]);
						}
					}else if (fields[4].equals("GC (Metadata GC Threshold)")) {
						countGCTypeMetadata = countGCTypeMetadata+1;
						if (fields[3].contains("E") || fields[3].contains("e")) {
							sumGCTypeMetadata = sumGCTypeMetadata+doubleStrVal;
							listMeatadataGc.add(stringStrVal);
						}else {
							sumGCTypeMetadata = sumGCTypeMetadata+Double.parseDouble(fields[3]);
							listMeatadataGc.add(fields[3]);
						}
					}else if (fields[4].equalsIgnoreCase("GC pause (G1 Evacuation Pause) (young) (initial-mark)")
					           ||fields[4].equalsIgnoreCase("GC pause (Metadata GC Threshold) (young) (initial-mark)")) {
						// Two texts feed the G1 initial-mark row, counted together.
						countG1GCTypeInitialmark=countG1GCTypeInitialmark+1;
						gcG1GCTypeInitialmarkName = "Initial Mark";
						if (fields[3].contains("E") || fields[3].contains("e")) {
							sumG1GCTypeInitialmark=sumG1GCTypeInitialmark+doubleStrVal;
							listG1GCInitialType.add(stringStrVal);
						}else {
							sumG1GCTypeInitialmark=sumG1GCTypeInitialmark+Double.parseDouble(fields[3]);
							listG1GCInitialType.add(fields[3]);
						}
					}else if (fields[4].equalsIgnoreCase("GC remark")) {
					    // The G1 remark count and sum go into the totals, though they do not
					    // decide the G1 test after the loop.
					    countG1GCTypeFinalRemark = countG1GCTypeFinalRemark+1;
					    gcG1GCTypeFinalRemarkName = "Remark";
					    if (fields[3].contains("E") || fields[3].contains("e")) {
					    	sumG1GCTypeFinalRemark = sumG1GCTypeFinalRemark + doubleStrVal;
					    	listG1GCFinalType.add(stringStrVal);
					    }else {
							sumG1GCTypeFinalRemark = sumG1GCTypeFinalRemark + Double.parseDouble(fields[3]);
					    	listG1GCFinalType.add(fields[3]);
					   }
					}else if (fields[4].equalsIgnoreCase("GC cleanup")) {
					    countG1GCTypeCleanup = countG1GCTypeCleanup+1;
					    gcG1GCTypeCleanupName = "Cleanup";
					    if (fields[3].contains("E") || fields[3].contains("e")) {
							sumG1GCTypeCleanup = sumG1GCTypeCleanup + doubleStrVal;
							listG1GCCleanup.add(stringStrVal);
					    }else {
							sumG1GCTypeCleanup = sumG1GCTypeCleanup + Double.parseDouble(fields[3]);
							listG1GCCleanup.add(fields[3]);
						}
					}else if (fields[4].equalsIgnoreCase("GC pause (G1 Evacuation Pause) (mixed)")) {
						countG1GCTypeMixed = countG1GCTypeMixed+1;
					    gcG1GCTypeMixedName = "Mixed";
					    if (fields[3].contains("E") || fields[3].contains("e")) {
					    	sumG1GCTypeMixed = sumG1GCTypeMixed + doubleStrVal;
							listG1GCMixed.add(stringStrVal);
					    }else {
					    	sumG1GCTypeMixed = sumG1GCTypeMixed + Double.parseDouble(fields[3]);
							listG1GCMixed.add(fields[3]);
						}
					}
					arGCBean.add(gcBean);
				}
				
				// The overall min and max come from every pause read; with no event pairs the list
				// is empty and get fails, so the export must hold at least one event.
				Collections.sort(maxPauseTimeList, BY_VALUE);
				maxPauseTime = maxPauseTimeList.get(maxPauseTimeList.size()-1);
				minPauseTime = maxPauseTimeList.get(0);
				Double maxValuepr= Double.parseDouble(maxPauseTime);
				// Seconds to whole milliseconds, rounded: 0.0846 s gives 85, which selects 10 ms
				// buckets.
				int maxValue= (int)Math.round(maxValuepr*1000);
				// The histogram and cause sums are built here by a second pass over the same file.
				printCausesData(maxValue,countline);
				
				// any G1 pause time present means the log came from the G1 collector
				if(sumG1GCTypeInitialmark !=(double) 0 || sumG1GCTypeYoungType !=(double) 0 || sumG1GCTypeMixed !=(double) 0
						||sumG1GCTypeCleanup !=(double) 0 ) {	
				// Averages are taken for every G1 type, including ones with no events, where 0.0/0
				// gives NaN; each is used only in a row built when its count is nonzero.
				avgG1GCTypeCleanup=sumG1GCTypeCleanup/countG1GCTypeCleanup;
				avgG1GCTypeYoungType=sumG1GCTypeYoungType/countG1GCTypeYoungType;
				avgG1GCTypeFinalRemark=sumG1GCTypeFinalRemark/countG1GCTypeFinalRemark;
				avgG1GCTypeInitialmark=sumG1GCTypeInitialmark/countG1GCTypeInitialmark;
				avgG1GCTypeMixed=sumG1GCTypeMixed/countG1GCTypeMixed;
				// The collection range takes the concurrent-phase mins and maxes from parseGcFile
				// together with every pause time, so it spans both kinds of work.
				totalCollectionTimeList.addAll(listMinConcurrent);
				totalCollectionTimeList.addAll(listMaxConcurrent);
				totalCollectionTimeList.addAll(maxPauseTimeList);
				Collections.sort(listG1GCCleanup, BY_VALUE);
				Collections.sort(listG1GCFinalType, BY_VALUE);
				Collections.sort(listG1GCInitialType, BY_VALUE);
				Collections.sort(listG1GCYoung, BY_VALUE);
				Collections.sort(listG1GCMixed, BY_VALUE);
				Collections.sort(totalCollectionTimeList, BY_VALUE);
				
				// Collection totals add the concurrent figures to the G1 pause figures, while
				// pause totals leave them out: 10 pauses summing 0.5 and 4 concurrent runs summing
				// 2.0 give a collection count of 14 and sum of 2.5, and a pause count of 10 and
				// sum of 0.5.
				Double totalCollectionSum=sumG1GCTypeCleanup+sumG1GCTypeYoungType+sumG1GCTypeInitialmark
						+sumG1GCTypeFinalRemark+sumG1GCTypeMixed+concurrentSum;
				int totalCollectioncount=countG1GCTypeCleanup+countG1GCTypeYoungType+countG1GCTypeFinalRemark
						+countG1GCTypeInitialmark+countG1GCTypeMixed+concurrentCount;
				
				Double totalPausesum=sumG1GCTypeCleanup+sumG1GCTypeYoungType+sumG1GCTypeInitialmark
						+sumG1GCTypeFinalRemark+sumG1GCTypeMixed;
				int totalPausecount=countG1GCTypeCleanup+countG1GCTypeYoungType+countG1GCTypeFinalRemark
						+countG1GCTypeInitialmark+countG1GCTypeMixed;
				
				avgPauseGCTime=totalPausesum/totalPausecount;
				Double avgCollectionGCTime=totalCollectionSum/totalCollectioncount;
				String maxCollectionTime = totalCollectionTimeList.get(totalCollectionTimeList.size()-1);
				String minCollectionTime = totalCollectionTimeList.get(0);
				
				
				// put replaces these two entries on each run, while printCausesData adds to the
				// cause sums.
				map.put("Avg Pause Time",avgPauseGCTime);
				map.put("Max Pause Time",Double.valueOf(maxPauseTime));
				
				// Built here but appended last, after the per-type rows.
				GCLogCmdCauseData gcLogCmdCauseDataAllocationTotal = new GCLogCmdCauseData("Total",Integer.toString(totalCollectioncount),Double.toString(avgCollectionGCTime)
						,Double.toString(totalCollectionSum),minCollectionTime,maxCollectionTime);
	
				 
				GCPauseConcurrentBean pauseBean = new GCPauseConcurrentBean(Integer.toString(totalPausecount),
						  Double.toString(avgPauseGCTime), Double.toString(totalPausesum),minPauseTime, maxPauseTime); arrGCLogPauseData.add(pauseBean);
				 
				
				// Each type's min and max come from its sorted list, first for min and last for
				// max.
				if (!listG1GCCleanup.isEmpty()) {
				 minG1GCCleanup = listG1GCCleanup.get(0);		
				 maxG1GCCleanup = listG1GCCleanup.get(listG1GCCleanup.size()-1);
				}
				if(!listG1GCFinalType.isEmpty()) {
				 minG1GCFinalType = listG1GCFinalType.get(0);		
				 maxG1GCFinalType = listG1GCFinalType.get(listG1GCFinalType.size()-1);
				}
				if(!listG1GCInitialType.isEmpty()) {
				 minG1GCInitialType = listG1GCInitialType.get(0);		
				 maxG1GCInitialType = listG1GCInitialType.get(listG1GCInitialType.size()-1);
				}
				if(!listG1GCYoung.isEmpty()) {
				 minG1GCYoung = listG1GCYoung.get(0);		
				 maxG1GCYoung = listG1GCYoung.get(listG1GCYoung.size()-1);
				}
				if (!listG1GCMixed.isEmpty()) {
				 minG1GCMixed = listG1GCMixed.get(0);		
				 maxG1GCMixed = listG1GCMixed.get(listG1GCMixed.size()-1);
			    }
				
				 // Rows follow a fixed order: cleanup, young, mixed, remark, initial mark, then
				 // Total.
				 if(countG1GCTypeCleanup!=0) {
				      GCLogCmdCauseData gcLogCmdCauseDataAllocation = new GCLogCmdCauseData(gcG1GCTypeCleanupName,Integer.toString(countG1GCTypeCleanup),Double.toString(avgG1GCTypeCleanup)
				    		   ,Double.toString(sumG1GCTypeCleanup),minG1GCCleanup,maxG1GCCleanup);
				      arrGCLogCmdCauseData.add(gcLogCmdCauseDataAllocation);
				      }
				  if(countG1GCTypeYoungType!=0) { 
					  GCLogCmdCauseData gcLogCmdCauseDataFullgc = new GCLogCmdCauseData(gcG1GCTypeYoungTypeName,Integer.toString(countG1GCTypeYoungType),
							  Double.toString(avgG1GCTypeYoungType),Double.toString(sumG1GCTypeYoungType),minG1GCYoung,maxG1GCYoung);
					  arrGCLogCmdCauseData.add(gcLogCmdCauseDataFullgc);
				  }
				   if(countG1GCTypeMixed != 0) {
				   				   
				    GCLogCmdCauseData gcLogCmdCauseDataInitial = new GCLogCmdCauseData(gcG1GCTypeMixedName,Integer.toString(countG1GCTypeMixed),
				    		  Double.toString(avgG1GCTypeMixed),Double.toString(sumG1GCTypeMixed),minG1GCMixed,maxG1GCMixed);
				    arrGCLogCmdCauseData.add(gcLogCmdCauseDataInitial);
				    }
				    if(countG1GCTypeFinalRemark!=0) { 
				     GCLogCmdCauseData gcLogCmdCauseDataFinal = new GCLogCmdCauseData(gcG1GCTypeFinalRemarkName,Integer.toString(countG1GCTypeFinalRemark),
				    		  Double.toString(avgG1GCTypeFinalRemark),Double.toString(sumG1GCTypeFinalRemark),minG1GCFinalType,maxG1GCFinalType);
				     arrGCLogCmdCauseData.add(gcLogCmdCauseDataFinal);
				    }
				    if(countG1GCTypeInitialmark!=0) { 
				    	  GCLogCmdCauseData gcLogCmdCauseDataFinal = new GCLogCmdCauseData(gcG1GCTypeInitialmarkName,Integer.toString(countG1GCTypeInitialmark),
				    			  Double.toString(avgG1GCTypeInitialmark),Double.toString(sumG1GCTypeInitialmark),minG1GCInitialType,maxG1GCInitialType);
			              arrGCLogCmdCauseData.add(gcLogCmdCauseDataFinal);
					   }
				    
				 arrGCLogCmdCauseData.add(gcLogCmdCauseDataAllocationTotal);
				 
				}else {
				// Averages with a zero count are NaN here too; each is read only under a
				// nonzero-count test.
				avgFullGCTypeAllocation=sumFullGCTypeAllocation/countFullGCTypeAllocation;
				avgGCTypeAllocation=sumGCTypeAllocation/countGCTypeAllocation;
				avgGCTypeFinalRemark=sumGCTypeFinalRemark/countGCTypeFinalRemark;
				avgGCTypeInitialMark=sumGCTypeInitialMark/countGCTypeInitialMark;
				avgFullGCTypeMetadata=sumFullGCTypeMetadata/countFullGCTypeMetadata;
				totalCollectionTimeList.addAll(listMinConcurrent);
				totalCollectionTimeList.addAll(listMaxConcurrent);
				totalCollectionTimeList.addAll(maxPauseTimeList);
				// The minor range pools metadata, young, remark and initial-mark pauses, the same
				// four types summed in totalSumMinorGC.
				listMeatadataMinorGC.addAll(listMeatadataGc);
				listMeatadataMinorGC.addAll(listAllocationTypegc);
				listMeatadataMinorGC.addAll(listFinalType);
				listMeatadataMinorGC.addAll(listInitialType);
				Collections.sort(listMeatadataMinorGC, BY_VALUE);
				Collections.sort(listMeatadataFullGc, BY_VALUE);
				Collections.sort(listMeatadataGc, BY_VALUE);
				Collections.sort(listInitialType, BY_VALUE);
				Collections.sort(listAllocationTypeFullgc, BY_VALUE);
				Collections.sort(listFinalType, BY_VALUE);
				Collections.sort(listAllocationTypegc, BY_VALUE);
				Collections.sort(totalCollectionTimeList, BY_VALUE);
				String maxCollectionTime = totalCollectionTimeList.get(totalCollectionTimeList.size()-1);
				String minCollectionTime = totalCollectionTimeList.get(0);
				// Pause totals cover the six non-G1 types, minor totals leave out the two Full GC
				// types, and collection totals also add the concurrent figures.
				Double totalsum = sumFullGCTypeAllocation+sumGCTypeAllocation +sumGCTypeFinalRemark+sumGCTypeInitialMark+sumFullGCTypeMetadata+sumGCTypeMetadata;
				int totalcount = countFullGCTypeAllocation+countGCTypeAllocation+countGCTypeFinalRemark+countGCTypeInitialMark+countFullGCTypeMetadata+countGCTypeMetadata;
				
				Double totalSumMinorGC = sumGCTypeAllocation +sumGCTypeFinalRemark+sumGCTypeInitialMark+sumGCTypeMetadata;
				int totalcountMinorGC = countGCTypeAllocation+countGCTypeFinalRemark+countGCTypeInitialMark+countGCTypeMetadata;
				// For example 8 young pauses summing 0.16 and 2 metadata pauses summing 0.04 give
				// 0.20/10 = 0.02.
				double avgPauseMinorGCTime=totalSumMinorGC/totalcountMinorGC;
				
				Double totalCollectionSum= sumFullGCTypeAllocation + sumGCTypeAllocation +sumGCTypeFinalRemark + sumGCTypeInitialMark+sumFullGCTypeMetadata+sumGCTypeMetadata+concurrentSum;	
			    int totalCollectioncount=countFullGCTypeAllocation+countGCTypeAllocation+countGCTypeFinalRemark+countGCTypeInitialMark+countFullGCTypeMetadata+countGCTypeMetadata+concurrentCount;
			    Double avgCollectionGCTime=totalCollectionSum/totalCollectioncount;
			    avgPauseGCTime=totalsum/totalcount;
			    map.put("Avg Pause Time",avgPauseGCTime);
				map.put("Max Pause Time",Double.valueOf(maxPauseTime));
				
			    GCPauseConcurrentBean pauseBean = new GCPauseConcurrentBean(Integer.toString(totalcount),
						  Double.toString(avgPauseGCTime), Double.toString(totalsum),minPauseTime, maxPauseTime); arrGCLogPauseData.add(pauseBean);
			    GCLogCmdCauseData gcLogCmdCauseDataAllocationTotal = new GCLogCmdCauseData("Total",Integer.toString(totalCollectioncount),Double.toString(avgCollectionGCTime)
			    		,Double.toString(totalCollectionSum),minCollectionTime,maxCollectionTime);
		
				
			    // When minor metadata pauses exist, young pauses are shown inside "Minor GC
			    // States" rather than as a "Young GC" row, next to a "Total GC Pause States" row
			    // that repeats the pause summary; the young row below is then skipped.
			    if(countGCTypeMetadata != 0) {
			    	String minGCMinor = listMeatadataMinorGC.get(0);
			    	String maxGCMinor = listMeatadataMinorGC.get(listMeatadataMinorGC.size()-1);
			    	minFullMeatadataType = listMeatadataGc.get(0);
			    	maxFullMeatadataType = listMeatadataGc.get(listMeatadataGc.size()-1);
			    	GCLogCmdCauseData gcLogCmdCauseDataAllocationMinor = new GCLogCmdCauseData("Minor GC States",Integer.toString(totalcountMinorGC),Double.toString(avgPauseMinorGCTime)
				    		  ,Double.toString(totalSumMinorGC),minGCMinor,maxGCMinor);
			    	GCLogCmdCauseData gcLogCmdCauseDataAllocationTotalPause = new GCLogCmdCauseData("Total GC Pause States",Integer.toString(totalcount),Double.toString(avgPauseGCTime),
                        Double.toString(totalsum), minPauseTime,maxPauseTime);
			    	arrGCLogCmdCauseData.add(gcLogCmdCauseDataAllocationMinor);
			    	arrGCLogCmdCauseData.add(gcLogCmdCauseDataAllocationTotalPause);

			    } 
				if (!listInitialType.isEmpty()) {
				 minGCTypeInitialMark = listInitialType.get(0);		
				 maxGCTypeInitialMark = listInitialType.get(listInitialType.size()-1);
				}
				if(!listAllocationTypeFullgc.isEmpty()) {
				 minFullGCTypeAllocation = listAllocationTypeFullgc.get(0);		
				 maxFullGCTypeAllocation = listAllocationTypeFullgc.get(listAllocationTypeFullgc.size()-1);
				}
				if(!listFinalType.isEmpty()) {
				 minGCTypeFinalRemark = listFinalType.get(0);		
				 maxGCTypeFinalRemark = listFinalType.get(listFinalType.size()-1);
				}
				if (!listAllocationTypegc.isEmpty()) {
				 minGCTypeAllocation = listAllocationTypegc.get(0);		
				 maxGCTypeAllocation = listAllocationTypegc.get(listAllocationTypegc.size()-1);
				}
				// The Full GC metadata range comes from its own sorted list.
				if(!listMeatadataFullGc.isEmpty()) {
				 minFullMeatadataType = listMeatadataFullGc.get(0);
				 maxFullMeatadataType = listMeatadataFullGc.get(listMeatadataFullGc.size()-1);
			    }
			    if(countFullGCTypeMetadata != 0) {
			      GCLogCmdCauseData gcLogCmdCauseDataAllocation = new GCLogCmdCauseData(fullgcTypeMetadataName ,Integer.toString(countFullGCTypeMetadata),Double.toString(avgFullGCTypeMetadata),
    		              Double.toString(sumFullGCTypeMetadata),minFullMeatadataType,maxFullMeatadataType);
                    arrGCLogCmdCauseData.add(gcLogCmdCauseDataAllocation);
			    }
				// The Young GC row appears only when there are no minor metadata pauses, so young
				// pauses are not shown twice.
				if(countGCTypeAllocation!=0 && countGCTypeMetadata==0) { 
				      GCLogCmdCauseData gcLogCmdCauseDataAllocation = new GCLogCmdCauseData(gcTypeAllocationName,Integer.toString(countGCTypeAllocation),Double.toString(avgGCTypeAllocation)
				    		   ,Double.toString(sumGCTypeAllocation),minGCTypeAllocation,maxGCTypeAllocation);
				      arrGCLogCmdCauseData.add(gcLogCmdCauseDataAllocation);
				      }
				  if(countFullGCTypeAllocation!=0) { 
					  GCLogCmdCauseData gcLogCmdCauseDataFullgc = new GCLogCmdCauseData(fullgcTypeAllocationName,Integer.toString(countFullGCTypeAllocation),Double.toString(avgFullGCTypeAllocation),
				    		  Double.toString(sumFullGCTypeAllocation),minFullGCTypeAllocation,maxFullGCTypeAllocation);
					  arrGCLogCmdCauseData.add(gcLogCmdCauseDataFullgc);
				  }
				   if(countGCTypeInitialMark != 0) {
				   				   
				    GCLogCmdCauseData gcLogCmdCauseDataInitial = new GCLogCmdCauseData(gcTypeInitialmarkName,Integer.toString(countGCTypeInitialMark),
				    		  Double.toString(avgGCTypeInitialMark),Double.toString(sumGCTypeInitialMark),minGCTypeInitialMark,maxGCTypeInitialMark);
				    arrGCLogCmdCauseData.add(gcLogCmdCauseDataInitial);
				    }
				    if(countGCTypeFinalRemark!=0) { 
				     GCLogCmdCauseData gcLogCmdCauseDataFinal = new GCLogCmdCauseData(gcTypeFinalRemarkName,Integer.toString(countGCTypeFinalRemark),
				    		  Double.toString(avgGCTypeFinalRemark),Double.toString(sumGCTypeFinalRemark),minGCTypeFinalRemark,maxGCTypeFinalRemark);
				     arrGCLogCmdCauseData.add(gcLogCmdCauseDataFinal);
				    }
				 // The Total row is last in both branches.
				 arrGCLogCmdCauseData.add(gcLogCmdCauseDataAllocationTotal);
				
			  }
				
			} catch (FileNotFoundException e) {
				// A missing file is logged; the list returned is then empty.
				logger.error("Exception {} ",e);
			} catch (IOException e) {
				logger.error("Exception {} ",e);
			} finally {
				try {
					if (reader != null)
						reader.close();
					if (br != null)
						br.close();
				} catch (IOException e) {
					logger.error("Exception {} ",e);
				}
			}

		}
		return (arGCBean);
	}

	// Below code will parse summary.csv

	public ArrayList<GCSummaryBean> printSummaryFile() {

		// Reads summary.csv, one bean per data line, then appends an average promotion rate and an
		// average creation rate, each a total divided by the total time. summaryFile is set by
		// parseGcFile, so that call must come first.
		if (debugLevel > 0)
			logger.info("Method called.");
		
		String summaryLine = null;
		GCSummaryBean gcsm = null;
        FileReader fr = null;
        ArrayList<GCSummaryBean> arrGCSumBean = new ArrayList<GCSummaryBean>();
		// An empty summary path gives an empty list.
		if (!summaryFile.isEmpty()) {

			try {
				fr = new FileReader(summaryFile);
				BufferedReader br = new BufferedReader(fr);

				summaryLine = null;
				int lineNum = 0;
				Double promotionTotalVal = (double) 0;
				Double creationTotalVal = (double) 0;
				Double totalTimeVal = (double) 0;
				String promotionTotalUnit = null;
				String creationTotalUnit = null;
				String totalTimeUnit = null;

				while ((summaryLine = br.readLine()) != null) {

					// The first line is a header and is skipped.
					if (++lineNum == 1) {
						continue;
					}

					// Fields are split at ';'. Column 1 loses its commas, so "1,234.5" is stored
					// as "1234.5", and column 0 loses every non-word character, spaces included,
					// for the bean's name.
					String[] summaryFields = summaryLine.split(";");
					gcsm = new GCSummaryBean(summaryFields[0].replaceAll("\\W", ""), (summaryFields[1].replaceAll(",", "")).trim(), summaryFields[2]);
					arrGCSumBean.add(gcsm);
					// "n.a." stands for a figure the log does not give; no rate is made from it.
					if (summaryFields[1].trim().equals("n.a.")) continue;

					// The three names are compared with the untrimmed column 0, ignoring case; if
					// a name appears twice, the later line wins.
					if (summaryFields[0].equalsIgnoreCase("promotionTotal")) {
						promotionTotalVal = Double.valueOf((summaryFields[1].replaceAll(",", "")).trim());
						promotionTotalUnit = summaryFields[2].trim();
					} else if (summaryFields[0].equalsIgnoreCase("freedMemoryByGC")) {
					    creationTotalVal = Double.valueOf((summaryFields[1].replaceAll(",", "")).trim());
					    creationTotalUnit = summaryFields[2].trim();
					} else if (summaryFields[0].equalsIgnoreCase("totalTime")) {
					    totalTimeVal = Double.valueOf((summaryFields[1].replaceAll(",", "")).trim());
					    totalTimeUnit = summaryFields[2].trim();
					}

				}
				br.close();

				// A rate is total over time, with the units joined by '/': freedMemoryByGC 500 in
				// unit "M" over totalTime 100 in unit "s" gives 5.0 with unit "M/s".
				String avgCreationRateUnit = creationTotalUnit + "/" + totalTimeUnit;
				String avgPromotionRateUnit = promotionTotalUnit + "/" + totalTimeUnit;
				// These divide even when a figure is missing, where it stays 0.0 and can give NaN
				// or Infinity; such a rate is not added, because its unit is still null.
				Double avgCreationRateVal = creationTotalVal / totalTimeVal;
				Double avgPromotionRateVal = promotionTotalVal / totalTimeVal;

				GCSummaryBean gcsmPromotion = new GCSummaryBean("Avg Promotion Rate",
						String.valueOf(avgPromotionRateVal), avgPromotionRateUnit);
				GCSummaryBean gcsmCreation = new GCSummaryBean("Avg Creation Rate", String.valueOf(avgCreationRateVal),
						avgCreationRateUnit);

				// A rate is added only when the summary gives both of its figures.
				if (promotionTotalUnit != null && totalTimeUnit != null)
					arrGCSumBean.add(gcsmPromotion);
				if (creationTotalUnit != null && totalTimeUnit != null)
					arrGCSumBean.add(gcsmCreation);
				
			} catch (FileNotFoundException e) {
				// A missing file is logged and the beans read so far are returned.
				logger.error("Exception {} ",e);
			} catch (IOException e) {
				logger.error("Exception {} ",e);
			}
		} else {
			if (debugLevel > 0)
				logger.info("Summary file does not contain data");
		}
		return (arrGCSumBean);
	}

	/**
	 * Builds line-chart points from CSV.csv in file order. For each allocation-failure event or G1
	 * evacuation pause there is one bean from the before line and one from the after line, and
	 * other events add nothing. In the before bean the pause time comes ahead of the two parts of
	 * the type text.
	 */
	public ArrayList<GCCSVLineBean> printCSVLineFile() {

		if (debugLevel > 0)
			logger.info("Method called.");
		
		String csvLine = null;
		ArrayList<GCCSVLineBean> arGCBean = new ArrayList<GCCSVLineBean>();
		FileReader reader = null;
		BufferedReader br = null;

		// csvFile must be set by parseGcFile; an empty path returns an empty list.
		if (!csvFile.isEmpty()) {

			try {
				reader = new FileReader(csvFile);
				br = new BufferedReader(reader);
				br.readLine();
				csvLine = null;

				while ((csvLine = br.readLine()) != null) {
					String nextCsvLine = br.readLine();
					String[] nextFields = nextCsvLine.split(",");
					String[] fields = csvLine.split(",");
					
					GCCSVLineBean gcCsvLineBean = null;
					GCCSVLineBean nextCsvLineBean = null;  

					// contains matches both "GC (Allocation Failure)" and "Full GC (Allocation
					// Failure)", and startsWith takes every G1 evacuation pause, whether young,
					// mixed or initial-mark.
					if (fields[4].contains("Allocation Failure") || fields[4].startsWith("GC pause (G1 Evacuation")) {

						String[] timeParts = fields[4].split(" ", 2);
						// E-form pause times are rewritten through BigDecimal as in the other
						// readers, so "1.5E-4" is stored as "0.00015".
						if (fields[3].contains("E") || fields[3].contains("e")) { 
							Double d = Double.valueOf(fields[3]);
							BigDecimal bd = BigDecimal.valueOf(d.doubleValue());
							
						  gcCsvLineBean = new GCCSVLineBean(fields[0],fields[1],fields[2], bd.toString(),timeParts[0],
						  timeParts[1].replaceAll("\\(|\\)", ""));
						} else { 
							gcCsvLineBean = new
						  GCCSVLineBean(fields[0],fields[1],fields[2],fields[3],
						  timeParts[0],timeParts[1].replaceAll("\\(|\\)", ""));
						 }
						 // The after line must also have five columns; its last value is the fixed
						 // text "NONE" in place of the type parts.
						 nextCsvLineBean = new GCCSVLineBean(nextFields[0], nextFields[1], nextFields[2],nextFields[3], nextFields[4], "NONE");
						
					}
					// For other events both locals are still null here; the removeAll below drops
					// them on each pass, so the list holds only real points.
					arGCBean.add(gcCsvLineBean);
					arGCBean.add(nextCsvLineBean);
					
					arGCBean.removeAll(Collections.singleton(null));
				}
			} catch (FileNotFoundException e) {
				logger.error("Exception {} ",e);
			} catch (IOException e) {
				logger.error("Exception {} ",e);
			} finally {
				try {
					if (reader != null)
						reader.close();
					if (br != null)
						br.close();
				} catch (IOException e) {
					logger.error("Exception {} ",e);
				}
			}
		}
		return arGCBean;
	}

	// Collects the JVM command line flags written into the GC log
	public String readCmdLineFlag(String gcFile) {
		
		// Reads every line of the given log and appends, with no separator, the text after
		// "CommandLine flags:" and each whole line starting with "-XX". "CommandLine flags:
		// -XX:+UseG1GC -Xmx1g" adds " -XX:+UseG1GC -Xmx1g". A missing or unreadable file is
		// logged, and whatever was gathered is returned, which is the empty string if nothing
		// matched.
		if (debugLevel > 0)
			logger.info("Method called.");
		
		String cmdLineData = "";
		FileReader fr;
		try {
			fr = new FileReader(gcFile);
			String thisLine = null;
			BufferedReader br = new BufferedReader(fr);
			while ((thisLine = br.readLine()) != null) {
				if (thisLine.startsWith("CommandLine flags:")) {
					cmdLineData = cmdLineData + thisLine.replace("CommandLine flags:", "");

				}
				// Both tests run on every line, so flags printed one per line are gathered as well
				// as the flags line itself.
				if (thisLine.startsWith("-XX")) {
					cmdLineData = cmdLineData + thisLine;
				}

			}
			br.close();
		} catch (FileNotFoundException e) {
			logger.error("Exception {} ",e);
		} catch (IOException e) {
			logger.error("Exception {} ",e);
		}
		return cmdLineData;
	}
}
