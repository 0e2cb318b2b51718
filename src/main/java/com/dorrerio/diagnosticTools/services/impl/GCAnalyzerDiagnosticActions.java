/*
 * Manages GC log analysis for one test run. copyToDorrerioServer works out a per-tier, per-server
 * folder under the test run's GC_logs directory, downloads the log there through AdminServer and
 * stores a record of it. analyzeGC then runs GCAnalyzerFileReader on the stored file and returns
 * its parsed tables. getGCLogFileDataFromFile accepts browser uploads of .log files, and
 * deleteFromDorrerioServer removes both the file and its record. Every file path is checked with
 * isInsideDirectory against a base folder before it is used.
 */
package com.dorrerio.diagnosticTools.services.impl;

import com.dorrerio.cavmon.client.AdminServer;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.JFRJsonKeys;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.ResultJsonKeys;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.ResultTypeEnum;
import com.dorrerio.diagnosticTools.dto.DiagnosticsToolsDTO;
import com.dorrerio.diagnosticTools.dto.GCCSVBean;
import com.dorrerio.diagnosticTools.dto.GCCSVLineBean;
import com.dorrerio.diagnosticTools.dto.GCSummaryBean;
import com.dorrerio.diagnosticTools.services.DiagnosticRecordsService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pac1.Bean.Config;
import pac1.Bean.PartitionInfoUtils;
import pac1.Bean.rptUtilsBean;

public class GCAnalyzerDiagnosticActions extends DiagnosticRecordsService {

  private final static Logger logger = LogManager.getLogger(GCAnalyzerDiagnosticActions.class);

  /**
   * Suffixing the record set with the test run keeps each run's records apart, e.g. tr 1234 gives
   * the inherited name plus "_1234".
   */
  public GCAnalyzerDiagnosticActions(int tr, DiagnosticConstants.DiagnosticToolEnum diagnosticToolEnum) {
    super();
    this.tr = tr;
    CAV_DIAGNOSTICS_TOOL_RECORDS = CAV_DIAGNOSTICS_TOOL_RECORDS + "_" + tr;
    this.diagnosticToolEnum = diagnosticToolEnum;
  }

  /*
   * @methodName : copyToDorrerioServer
   * @param      : DiagnosticsToolsDTO diagnosticsToolsDTO
   * Description : Server directory >> work/logs/TR{testRun Number}/{partition Directory}/server_logs/GC_logs/{tier Name}/{server Name}
   * */

  public JSONObject copyToDorrerioServer(DiagnosticsToolsDTO diagnosticsToolsDTO) {
    // Steps: stamp start time, partition and modifier on the DTO, build and check the target
    // folder, create it, download, then insert the record. The DTO is mutated throughout and is
    // itself what gets stored.
    JSONObject jsonObject = new JSONObject();
    StringBuffer errMsg = new StringBuffer();
    long timestampinMS = System.currentTimeMillis();
    diagnosticsToolsDTO.setStartTS(timestampinMS);

    PartitionInfoUtils partitionInfo = new PartitionInfoUtils();
    String partition = partitionInfo.getCurrentPartitionNameByTestRunNumber(diagnosticsToolsDTO.getTr());
    // With no partition found, setPartition is skipped and the partition text is still
    // concatenated into the paths below.
    if (partition != null) {
      diagnosticsToolsDTO.setPartition(Long.parseLong(partition));
    }
    diagnosticsToolsDTO.setModifyBy(diagnosticsToolsDTO.getUser());
    if (debugLevel > 0) logger.info("Complete File Path {} File Name {} ", diagnosticsToolsDTO.getFilePath(), diagnosticsToolsDTO.getFileName());
    File file = new File(diagnosticsToolsDTO.getFilePath());
    // A missing local file is only logged; the download still proceeds because the file is fetched
    // from the remote server, not copied locally.
    if (!file.isFile() && debugLevel > 0)
      logger.info(diagnosticsToolsDTO.getFilePath() + " does not exist. Send Request to ndc to DownLoad file");
    // Example: work path /w, tr 1234, partition 5, tier T1, server S1 gives
    // /w/logs/TR1234/5/server_logs/GC_logs/T1/S1/, and the trailing slash lets the file name be
    // appended directly.
    String downloadFilePath = Config.getWorkPath() + "/logs/TR" + diagnosticsToolsDTO.getTr() + "/" + partition + "/server_logs/GC_logs/" + diagnosticsToolsDTO.getTier() + "/"
        + diagnosticsToolsDTO.getServerN() + "/";
    diagnosticsToolsDTO.setDorrerioServerPath(downloadFilePath);
    File gcLogFile = new File(downloadFilePath);
    // tier, server and file name must keep the folder made and the downloaded file inside the GC_logs folder
    boolean insideGCLogs = false;
    try {
      File gcLogsDir = new File(Config.getWorkPath() + "/logs/TR" + diagnosticsToolsDTO.getTr() + "/" + partition + "/server_logs/GC_logs");
      // Both the folder and the final file path are checked, so a tier, server or file name such
      // as "../../x" that resolves outside GC_logs fails here.
      insideGCLogs = isInsideDirectory(gcLogsDir, gcLogFile) && isInsideDirectory(gcLogsDir, new File(downloadFilePath + diagnosticsToolsDTO.getFileName()));
    } catch (IOException e) {
      logger.error("Exception {} ", e);
    }
    if (!insideGCLogs) {
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
      jsonObject.put(ResultJsonKeys.msg.getValue(), "File " + downloadFilePath + diagnosticsToolsDTO.getFileName() + " is not accessible.");
      return jsonObject;
    }
    // When the folder neither exists nor can be created, the method returns null instead of a
    // status object.
    if (!gcLogFile.isDirectory() && !gcLogFile.mkdirs()) {
      if (debugLevel > 0) logger.info("Error in creating Dorrerio Server Path.Check logs. Download File Path {} ", downloadFilePath);
      return null;
    } else if (debugLevel > 0)
      logger.info("Dorrerio Server Path created {}", downloadFilePath);
    boolean downloadStatus = downloadFileFromCmon(diagnosticsToolsDTO, downloadFilePath, errMsg);
    if (debugLevel > 0) logger.info("downloadFileFromCmon result {} ", downloadStatus);
    if (downloadStatus) {
      // download status is success
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
      jsonObject.put(ResultJsonKeys.msg.getValue(), "GC File downloaded successfully");
      jsonObject.put(ResultJsonKeys.details.getValue(), downloadFilePath + diagnosticsToolsDTO.getFileName());
      // The record is written only after a successful download; a failed insert yields WARNING
      // rather than FAIL because the file is already on disk.
      if (!insert(gson.toJson(diagnosticsToolsDTO), errMsg)) {
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.WARNING);
        jsonObject.put(ResultJsonKeys.msg.getValue(), errMsg.toString());
      } else {
        // objectId is read only after insert succeeds, and the id is copied to both the DTO and
        // the response.
        diagnosticsToolsDTO.setID(objectId);
        jsonObject.put(JFRJsonKeys.ID.getValue(), objectId);
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
        jsonObject.put(ResultJsonKeys.msg.getValue(), "GC File downloaded successfully");
      }
    } else {
      // download status is fail
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
      jsonObject.put(ResultJsonKeys.msg.getValue(), "Unable to download GC file.");
      jsonObject.put(ResultJsonKeys.details.getValue(), downloadFilePath + diagnosticsToolsDTO.getFileName());
    }
    return jsonObject;
  }

  /**
   * Formats epoch milliseconds with the given pattern; a null timeZone keeps the formatter's
   * default zone, and an invalid pattern is caught and yields "".
   */
  public static String convertDateTimeStampToFormattedString(long dateTimeStamp, String dateFormat, TimeZone timeZone) {
    try {
      SimpleDateFormat trDateFormat = new SimpleDateFormat(dateFormat);

      if (timeZone != null) {
        trDateFormat.setTimeZone(timeZone);
      }
      Date userDate = new Date(dateTimeStamp);
      return trDateFormat.format(userDate);
    } catch (Exception e) {
      return "";
    }
  }

  /*
   * @methodName : downloadFileFromCmon
   * @param      : DiagnosticsToolsDTO infoDTO, String downloadPath, StringBuffer outMsg
   * Description : download file from CMON server
   * */
  private boolean downloadFileFromCmon(DiagnosticsToolsDTO infoDTO, String downloadPath, StringBuffer outMsg) {
    AdminServer adminServer = null;
    try {
      // Uses the inherited ndcIP and ndcPort; outMsg is handed to the AdminServer constructor as
      // well as appended to below.
      adminServer = new AdminServer(infoDTO.getTr(), null, infoDTO.getTier(), infoDTO.getServerip(), infoDTO.getServerN(), AdminServer.DEFAULT_BOUND_MODE, ndcIP, ndcPort, outMsg, true);
      if (debugLevel > 0) logger.info("Downloading file from CMON with file path: {} and download path: {}", infoDTO.getFilePath(), downloadPath);
      // A return code of 0 is the only success; the file lands at downloadPath plus the DTO's file
      // name, the same path copyToDorrerioServer reports in details.
      if (adminServer.downloadFile(infoDTO.getFilePath(), downloadPath + infoDTO.getFileName(), true) == 0) {
        if (debugLevel > 0) logger.info("File downloaded successfully from CMON");
        return true;
      } else {
        if (debugLevel > 0) logger.info("File download from CMON failed");
        return false;
      }
    } catch (Exception e) {
      // Exceptions are turned into false plus their message in outMsg, so callers never see them
      // thrown.
      outMsg.append(e.getMessage());
      logger.trace("Error in downloading file from CMON due to exception: {}", e.getMessage());
      return false;
    }
  }

  //============================================
  /*
   * @methodName : getList
   * @param      : StringBuffer errMsg
   * Description : lists the stored records, each with its id
   * */

  public JSONArray getList(StringBuffer errMsg) {
    JSONArray jsonArray = new JSONArray();
    try {
      jsonArray = list(errMsg);
      // A null list from the inherited list() is passed straight back, so callers must handle null
      // as well as an empty array.
      if (jsonArray == null) return jsonArray;
      for (int i = 0; i < jsonArray.size(); i++) {
        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
        // Each record gets its id copied under the ID key, the same key copyToDorrerioServer
        // returns and deleteFromDorrerioServer reads back through the DTO.
        String _id = getOID(jsonObject);
        jsonObject.put(JFRJsonKeys.ID.getValue(), _id);
      }
    } catch (Exception e) {
      e.printStackTrace();
      logger.trace("Exception in getting list", e);
    }
    return jsonArray;
  }

  //============================================
  /*
   * @methodName : analyzeGC
   * @param      : DiagnosticsToolsDTO diagnosticToolsDto
   *  Description : analyzes the GC log file stored on the Dorrerio server
   * */

  public JSONObject analyzeGC(DiagnosticsToolsDTO diagnosticToolsDto) {
    JSONObject jsonObject = new JSONObject(); 
    try {
      // The stored path from copyToDorrerioServer already ends in "/", so this can produce "//";
      // getCanonicalPath in the check below normalises it.
      String fileNameWithPath = diagnosticToolsDto.getDorrerioServerPath() + "/" + diagnosticToolsDto.getFileName();
      if (debugLevel > 0) logger.info("File with complete for GC Analysis {} ", fileNameWithPath);

      File file = new File(fileNameWithPath);
      // Analysis is limited to files under the work path, whatever server path the caller sends.
      if (!isInsideDirectory(new File(Config.getWorkPath()), file)) {
        if (debugLevel > 0) logger.error("File {} is outside the work directory.", fileNameWithPath);
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
        jsonObject.put(ResultJsonKeys.msg.getValue(), "File " + fileNameWithPath + " is not accessible.");
        return jsonObject;
      }
      if (!file.exists()) {
        if (debugLevel > 0) logger.error("File {} does not exist.", fileNameWithPath);
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
        jsonObject.put(ResultJsonKeys.msg.getValue(), "File " + fileNameWithPath + " does not exist.");
        return jsonObject;
      } else {
        // A null map means the reader threw, and is reported as an analysis failure.
        HashMap gcAnalyzedData = getGCAnalyzedData(fileNameWithPath, diagnosticToolsDto.getDorrerioServerPath());
        if (gcAnalyzedData == null) {
          jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
          jsonObject.put(ResultJsonKeys.msg.getValue(), "Unable to analyze GC file " + fileNameWithPath + ".");
          return jsonObject;
        }
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
        jsonObject.put(ResultJsonKeys.msg.getValue(), "GC Analyzed successfully.");
        jsonObject.put(ResultJsonKeys.details.getValue(), gcAnalyzedData);
        return jsonObject;
      }
    } catch (Exception e) {
      e.printStackTrace();
      logger.trace("Exception in reading", e);
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
      jsonObject.put(ResultJsonKeys.msg.getValue(), e.getMessage());
    }
    return jsonObject;
  }

  //============================================
  /*
   * @methodName : getGCLogFileDataFromFile
   * @param      : HttpServletRequest request, HttpServletResponse response, String destinationPath
   * Description : repsonds to upload GC file from Browser 
   * */
  public String getGCLogFileDataFromFile(HttpServletRequest request, HttpServletResponse response, String destinationPath) throws ServletException, IOException {

    FileItemFactory factory = new DiskFileItemFactory();
    ServletFileUpload upload = new ServletFileUpload(factory);
    ServletOutputStream out = null;

    try {
      String fileName = "";
      // Every item in the multipart request is treated as a file; form fields are not skipped.
      List items = upload.parseRequest(request);
      // Process the uploaded items
      Iterator iter = items.iterator();
      while (iter.hasNext()) {
        FileItem item = (FileItem) iter.next();
        fileName = item.getName();

        // Items without a name stop processing at once, and items already written stay on disk.
        if (fileName == null) return "Error : file can not be null";

        fileName = fileName.trim();
        fileName = fileName.replaceAll("\\s", "");
        // keep only the name part so the upload stays inside destinationPath
        fileName = new File(fileName).getName();
        // The suffix check is case-sensitive, so "gc.LOG" is rejected.
        if (!fileName.endsWith(".log")) return "Error :" + fileName + " is not in log format";
        String fileNameWithPath = destinationPath + "/" + fileName;
        File disk = new File(fileNameWithPath);
        // An existing file of the same name in destinationPath is overwritten.
        item.write(disk);

        rptUtilsBean.ChangePermissionOfFile(fileNameWithPath, "777");
      }
      // Returns only the last item's name; a request with no items returns "". Failures come back
      // as strings starting with "Error" instead of exceptions.
      return fileName;
    } catch (Exception e) {
      e.printStackTrace();
      return "Error: while uploading file due to " + e.getMessage();
    }
  }

  public HashMap getGCAnalyzedData(String pathForGCLog, String dorrerioServerPath) {
    // Raw map keyed by the names the client reads: calculated metrics, CSV rows, cause, pause and
    // concurrent tables, pause durations, summary and command-line flags.
    HashMap jsonMap = new HashMap();
    try {
      GCAnalyzerFileReader gcRead = new GCAnalyzerFileReader();
      // The parsed results are read from this reader's fields and print methods after parseGcFile
      // returns; dorrerioServerPath is passed alongside the log path.
      gcRead.parseGcFile(pathForGCLog, dorrerioServerPath);

      ArrayList<GCCSVBean> arrCsv = gcRead.printCSVFile();

      ArrayList<GCCSVLineBean> arrLineCsv = gcRead.printCSVLineFile();
      ArrayList<GCSummaryBean> arrSummary = gcRead.printSummaryFile();
      String cmdDataFlag = gcRead.readCmdLineFlag(pathForGCLog);

      jsonMap.put("calculatedata", gcRead.map);
      jsonMap.put("csvdata", arrCsv);
      jsonMap.put("csvlinedata", arrLineCsv);

      jsonMap.put("causewisedata", gcRead.arrGCLogCmdCauseData);
      jsonMap.put("pausedata", gcRead.arrGCLogPauseData);
      jsonMap.put("concurrentdata", gcRead.arrGCLogConcurrentData);

      jsonMap.put("pausedurationmsdata", gcRead.arrGCPauseTimeDurationBeanMs);
      jsonMap.put("summarydata", arrSummary);

      jsonMap.put("commandLineFlagData", cmdDataFlag);

      return jsonMap;
    } catch (Exception e) {
      e.printStackTrace();
      logger.trace("Exception {}", e);
    }

    // Any exception in parsing or collecting gives null, which analyzeGC reports as failure.
    return null;
  }

  /*
   * @methodName : deleteFromDorrerioServer
   * @param      : DiagnosticsToolsDTO diagnosticToolsDto
   * Description : deletes the downloaded file and its record
   * */
  public JSONObject deleteFromDorrerioServer(DiagnosticsToolsDTO diagnosticToolsDto) {

    JSONObject jsonObject = new JSONObject();
    // The stored server path ends in "/", so the name joins directly, mirroring the path
    // copyToDorrerioServer downloads to.
    String downloadFilePath = diagnosticToolsDto.getDorrerioServerPath() + diagnosticToolsDto.getFileName();
    StringBuffer outMsg = new StringBuffer();
    StringBuilder message = new StringBuilder();
    try {
      // count tallies failures; messages from the file step and the record step are appended into
      // one text, e.g. a missing file plus a failed record delete gives count 2 and both messages.
      int count = 0;
      if (downloadFilePath != null && !downloadFilePath.equals("")) {
        File downloadFile = new File(downloadFilePath);
        // Deletion is limited to files under the work path's logs folder.
        if (!isInsideDirectory(new File(Config.getWorkPath() + "/logs"), downloadFile)) {
          count++;
          message.append("File '" + diagnosticToolsDto.getFilePath() + "' is not accessible");
          jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
          jsonObject.put(ResultJsonKeys.msg.getValue(), message.toString());
        } else if (!downloadFile.exists()) {
          count++;
          message.append("File '" + diagnosticToolsDto.getFilePath() + "' does not exist");
          jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
          jsonObject.put(ResultJsonKeys.msg.getValue(), message.toString());
        } else {
          if (!downloadFile.delete()) {
            count++;
            message.append("Error in deleting file '" + diagnosticToolsDto.getFilePath() + "'");
            jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
            jsonObject.put(ResultJsonKeys.msg.getValue(), message.toString());
          }
        }
      }

      // The record is deleted even if the file step failed, so a missing file does not leave an
      // orphaned record.
      if (!delete(diagnosticToolsDto.getID(), outMsg)) {
        count++;
        message.append(outMsg.toString());
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
        jsonObject.put(ResultJsonKeys.msg.getValue(), message.toString());
      }
      // Only when both steps succeeded is the response replaced with SUCCESS.
      if (count == 0) {
        jsonObject.clear();
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
        jsonObject.put(ResultJsonKeys.msg.getValue(), "Deleted successfully.");
      }
    } catch (Exception e) {
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
      jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in deleting file '" + e.getMessage());
      logger.trace(jsonObject.get(ResultJsonKeys.msg.getValue()), e);
    }

    return jsonObject;
  }

  /**
   * Compares canonical paths, so "..", "." and symlinks are resolved first. The appended separator
   * stops prefix matches: base /a/b contains /a/b/c but not /a/bc. The base itself also counts as
   * inside.
   */
  private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
    String basePath = baseDir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    return filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
  }

}
