/*
 * Drives packet captures with tcpdump on monitored servers and tracks each capture as a stored
 * diagnostic record. getInterfaceList and the two validate methods run shell commands through
 * AdminServer, which writes their output to a scratch file named after the server IP, and then
 * read that file back. takeTCPDump inserts a Running record, then a background thread checks the
 * destination and free space, runs tcpdump, copies the pcap back with nsu_server_admin, removes
 * the remote file and updates the record. addLogInMongo appends progress entries and status
 * changes to the same record, while getList and deleteFromDorrerioServer read and remove records.
 */
package com.dorrerio.diagnosticTools.services.impl;

import com.dorrerio.cavmon.client.AdminServer;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.DiagnosticToolEnum;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.JFRJsonKeys;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.LevelEnum;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.ResultJsonKeys;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.ResultTypeEnum;
import com.dorrerio.diagnosticTools.constants.DiagnosticConstants.StatusEnum;
import com.dorrerio.diagnosticTools.dto.TCPDumpDTO;
import com.dorrerio.diagnosticTools.services.DiagnosticRecordsService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pac1.Bean.Config;
import pac1.Bean.DashboardConfigProperties;
import pac1.Bean.PartitionInfoUtils;
import pac1.Bean.mailApi.MailSender;

/**
 * Uses the inherited record-store operations (insert, update, delete, list, getRecordById) and
 * inherited settings such as debugLevel, gson, ndcIP and ndcPort.
 */
public class TCPDumpDiagnosticActions extends DiagnosticRecordsService {
  
  private static final Logger logger = LogManager.getLogger(TCPDumpDiagnosticActions.class);

  /**
   * Suffixes the inherited records name with the test-run number, so test run 5 gives the base
   * name followed by "_5", and keeps tr and the tool type for later calls.
   */
  public TCPDumpDiagnosticActions(int tr, DiagnosticToolEnum diagnosticToolEnum) {
    this.tr = tr;
    CAV_DIAGNOSTICS_TOOL_RECORDS = CAV_DIAGNOSTICS_TOOL_RECORDS+"_"+tr;
    this.diagnosticToolEnum = diagnosticToolEnum;
  }

  /**
   * Returns a JSON object holding a status, the monitor log directory and the interface names. On
   * failure it holds a FAIL status and a message instead.
   */
  public JSONObject getInterfaceList(TCPDumpDTO tcpDumpDto) {
    JSONObject jsonObject = new JSONObject();
    ArrayList <String> output=new ArrayList<>();
    try{
      // Calls for the same server IP all reuse this scratch path, so each command's output
      // overwrites what the last one wrote.
      String temporaryLocalFileName=  "/tmp/server" + tcpDumpDto.getServerip() +  ".info";
      if(debugLevel >0) {
        logger.info("Getting interface list for server ip:{} ",tcpDumpDto.getServerip());
      }
           
      StringBuffer errMsg = new StringBuffer();
      int durationTcp= 30000;
      // Keeps only ifconfig lines that start with a letter or digit, meaning the interface header
      // lines. awk then cuts each at the first colon, so "eth0: flags=..." becomes "eth0".
      String cmd= "ifconfig | grep -E '^[a-zA-Z0-9]' | awk -F: '{print $1}'";
      AdminServer adminServer = null; 
      // AdminServer runs the command on the remote server and fills errMsg when it fails. The
      // 30000 ms timeout set next bounds how long the command may run.
      adminServer = new AdminServer(tcpDumpDto.getTr(), null, tcpDumpDto.getTier(), tcpDumpDto.getServerip(), tcpDumpDto.getServerN(), AdminServer.DEFAULT_BOUND_MODE, ndcIP, ndcPort, errMsg, true);
      adminServer.setTimeout(durationTcp);
      
      FileOutputStream out = new FileOutputStream(temporaryLocalFileName);
      PrintStream printStream = null; 
      printStream = new PrintStream(out);
      if(debugLevel >0) {
        logger.info("Executing command: {} and dumping list at path: {} Timeout: {}",cmd,temporaryLocalFileName,durationTcp);
        }
      // The command output goes into the scratch file, and the stream is closed before the file is
      // read back so that all output has been flushed.
      boolean result= adminServer.runCommand(cmd, printStream);
      printStream.close();
      if(debugLevel >0) {
        logger.info("Status for executing interface list command :{} ",result);
      }
      // A failed remote command returns early with FAIL and the AdminServer error text, without
      // reading the scratch file.
      if(!result) {
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
        jsonObject.put(ResultJsonKeys.msg.getValue(), errMsg.toString());
        if(debugLevel >0) {
          logger.info("Error in command execution.Refer to error log.");
          }
        logger.error("Error in command execution: {}",errMsg.toString());
        return jsonObject;
      }
      
      File file = new File(temporaryLocalFileName);
      BufferedReader reader =  new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      String line="";
      int counter=1;
      // counter starts at 1, so every line is added. Splitting on a space and keeping the first
      // token also trims header lines that had no colon, such as "eth0      Link encap", down to
      // "eth0".
      while ((line = reader.readLine()) != null) {
        if(counter >= 1) {
          output.add(line.split(" ")[0].trim()+"\n");
        }
        else {
          counter++;
        }
      }
      reader.close();
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
      // Also looks up the monitor log directory, so a caller gets the interface list and the place
      // where logs live from one call.
      jsonObject.put("cav_mon_home",getCavMonHomePath(tcpDumpDto));
      jsonObject.put("Interface_List", output);
      
    } catch(Exception e) {
      e.printStackTrace();
      logger.error("Exception in getting interface list: {} ",e);
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
      jsonObject.put(ResultJsonKeys.msg.getValue(), e);
    }
    return jsonObject;
  }

  /**
   * Runs nsu_server_admin locally with --cmon_info for the server and returns its CMON_HOME with
   * "/logs" appended. If no value is found it returns "/tmp", and if the call throws it returns a
   * fixed monitors log path.
   */
  public String getCavMonHomePath(TCPDumpDTO tcpDumpDto) {
    try{
      if(debugLevel >0 ) {
        logger.info("Test Run:{} Server IP:{}",tcpDumpDto.getTr(),tcpDumpDto.getServerip());
      }
      // The process is read only through its standard output. The exit code and error stream are
      // never checked, so only the printed lines decide the result.
      ProcessBuilder p = new ProcessBuilder("nsu_server_admin", "-i", "-s", tcpDumpDto.getServerip(), "--cmon_info");  
      Process process = p.start();
      
      BufferedReader reader =   
          new BufferedReader(new InputStreamReader(process.getInputStream()));
      
      String line= "";
      String output = "";
      int counter=1;
      while ((line = reader.readLine()) != null) {
        // The first line starting with "Error" is skipped, because counter only goes from 1 to 2.
        // Each later "Error" line is collected, and once output starts with "Error" every
        // remaining line is appended, so the error text is returned with "/logs" after it.
        if(line.startsWith("Error") || output.startsWith("Error")) {
          if(counter >1) {
            output+= line + "\n";
          }
          else {
            counter++;
          }
        }
        else {
          //CMON_HOME=/usr/sw1/dorrerio/cmon
          if(line.indexOf("CMON_HOME") != -1) {
            output = line.split("=")[1].trim();
          }
        }
      }
      if(debugLevel >0 ) {
        logger.info("cav_mon_home: {}",output);
       }

      // An empty result means no CMON_HOME line was printed, so "/tmp" is used as the fallback
      // directory.
      if(output.equals("")){
        return "/tmp";
      }else{
        return (output + "/logs");
      }
    }catch (Exception e) {
      e.printStackTrace();
      logger.error("Exception in getting cav_mon_home:{}",e);
      return "/opt/dorrerio/monitors/logs/";
    }    
  }
  
  /**
   * Formats epoch milliseconds with the given pattern. A null time zone leaves SimpleDateFormat on
   * the JVM default zone, and an invalid pattern is logged and yields an empty string.
   */
  public static String convertDateTimeStampToFormattedString(long dateTimeStamp, String dateFormat, TimeZone timeZone) {
    try {
      
      SimpleDateFormat trDateFormat = new SimpleDateFormat(dateFormat);
      if (timeZone != null) trDateFormat.setTimeZone(timeZone);
      Date userDate = new Date(dateTimeStamp);
      return trDateFormat.format(userDate);
    } catch (Exception e) {
      logger.error("Exception in getting formatted date time from ms:{}", e);
      return "";
    }
  }
  
  /**
   * Validates the request, stores a Running record and starts a background capture thread, then
   * returns right away. The SUCCESS result only means the capture was started; the outcome is
   * written to the stored record's status and logs.
   */
  public JSONObject takeTCPDump(TCPDumpDTO tcpDumpDTO) {
    JSONObject jsonObject = new JSONObject();
    try {
      // The start time is captured before any work, so the final ActualDuration also counts
      // validation, copying and cleanup.
      long startTimeTcp = System.currentTimeMillis();
      String temporaryLocalFileName= "/tmp/server" + tcpDumpDTO.getServerip() +  ".info";
      // The file name has the form tcpdump_<yyyyMMddHHmmss>_<interface>.pcap, so a capture on eth0
      // ends in "_eth0.pcap". Second resolution keeps names distinct for captures started in
      // different seconds.
      String tcpFileName = "tcpdump_"+convertDateTimeStampToFormattedString(System.currentTimeMillis(),"yyyyMMddHHmmss",TimeZone.getDefault())+"_"+tcpDumpDTO.getInterfaceName()+".pcap";
      if(debugLevel > 0) {
        logger.info("TCP file name :{} ",tcpFileName);
      }
      // The remote temporary directory comes from the global advanced settings. Windows machines
      // use the Windows temp path and every other machine type uses the regular one.
      if(tcpDumpDTO.getMachineType().equalsIgnoreCase("Windows")) {
        tcpDumpDTO.setFilePath(DiagnosticToolsAdvsettings.advSettingsDTO.getGlobal().getWinTempPath());
     }
      else {
        tcpDumpDTO.setFilePath(DiagnosticToolsAdvsettings.advSettingsDTO.getGlobal().getTempPath());
      }

      String filePath = tcpDumpDTO.getFilePath()+"/"+tcpFileName;
      if(debugLevel > 0) {
        logger.info("File Path :{} ",filePath);
      }
      StringBuffer errMsg = new StringBuffer();
      
      /*Dorrerio Server TCP Dump File Saving Path*/
      PartitionInfoUtils partitionInfo = new PartitionInfoUtils();
      // When a partition is found for the test run, it is parsed as a long into the DTO. When none
      // is found, the literal "null" ends up in the save path built below.
      String partition = partitionInfo.getCurrentPartitionNameByTestRunNumber(tcpDumpDTO.getTr());
      if(partition != null) {
        tcpDumpDTO.setPartition(Long.parseLong(partition));
      }
      
      // The local destination is laid out as
      // TR<tr>/<partition>/server_logs/tcp_dumps/<tier>/<server> under the work path's
      // webapps/logs. This path is later compared with the requested save path to detect a
      // same-machine capture.
      String tcpDumpSaveFilePath = Config.getWorkPath() + "/webapps/logs/TR"+tcpDumpDTO.getTr()+"/"+partition+"/server_logs/tcp_dumps/"+tcpDumpDTO.getTier()+"/"+tcpDumpDTO.getServerN();
      if(debugLevel>0){
        logger.info("Dorrerio server TCP Dump file path:{} ",tcpDumpSaveFilePath);
      }
      // These fields are set before the insert so the stored record starts as Running, with its
      // start time, owner, file name and destination already in place.
      tcpDumpDTO.setStartTS(System.currentTimeMillis());
      tcpDumpDTO.setStatus(StatusEnum.Running.getValue());
      tcpDumpDTO.setModifyBy(tcpDumpDTO.getUser());
      tcpDumpDTO.setFileName(tcpFileName);
      tcpDumpDTO.setDorrerioServerPath(tcpDumpSaveFilePath);
      // If the insert fails, the method returns WARNING and no capture thread is started. The
      // error log entry is written against the DTO's existing ID.
      if(!insert(gson.toJson(tcpDumpDTO), errMsg)) {
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.WARNING);
        jsonObject.put(ResultJsonKeys.msg.getValue(), errMsg.toString());
        addLogInMongo(LevelEnum.ERROR.getValue(),tcpDumpDTO.getModifyBy(),"Error in inserting data to Mongo DB ",tcpDumpDTO.getID(),StatusEnum.ErrorCopy.getValue(),tcpDumpDTO, errMsg);
        return jsonObject;
      }
      
      if(debugLevel > 0){
        logger.info("Added information to Mongo DB for object ID: {}",objectId);
      }
      
      // After a successful insert, the inherited objectId becomes the record's ID, and every later
      // log entry and update from the thread targets it.
      tcpDumpDTO.setID(objectId);
      addLogInMongo(LevelEnum.INFO.getValue(),tcpDumpDTO.getModifyBy(),"Starting TCP Dump...",tcpDumpDTO.getID(),-1,tcpDumpDTO, errMsg);
      // The Runnable shares tcpDumpDTO, errMsg and jsonObject with the caller. Since the method
      // has already returned by the time the thread changes jsonObject, the thread's results reach
      // the stored record through addLogInMongo and update.
      Runnable run = new Runnable() {
        @Override
        public void run() {
          // This is true only when the target server resolves to an address on this machine and
          // the requested save path equals the local destination, allowing a trailing "/" or "//".
          // In that case tcpdump writes the file in place and no copy step is needed.
          boolean isSameMachineSamePath=isSameMachineWithTmpDestinationPath(tcpDumpDTO.getServerip(),tcpDumpDTO.getTcpSettings().getSaveFilePath(), tcpDumpDTO.getTr(),tcpDumpDTO.getTier(),tcpDumpSaveFilePath);
          if(debugLevel > 0){
            logger.info("isSameMachineSamePath :{}",isSameMachineSamePath);
          }
          //on the same machine and path the capture is written straight into the dorrerio server path
          if(isSameMachineSamePath)
            new File(tcpDumpSaveFilePath).mkdirs();
          // Each failed check writes an ErrorCopy status with a log entry to the record and ends
          // the thread before tcpdump is run.
          if(!validateDestinationPath(tcpDumpDTO,errMsg)){
            StringBuilder outputTcp=new StringBuilder();
            if(errMsg.toString().equals("")){
              outputTcp.append("Error: Destination directory " +tcpDumpDTO.getTcpSettings().getSaveFilePath()+ " does not exist on server " +tcpDumpDTO.getServerN());
            }else{
              outputTcp.append("Error: In getting the destination directory for the server "+tcpDumpDTO.getServerN()+" and getting error message as \n"+errMsg.toString()+" <br>");
              File fileTcp = new File(temporaryLocalFileName);
              BufferedReader readerTCp = null;
              try {
                readerTCp = new BufferedReader(new InputStreamReader(new FileInputStream(fileTcp)));
              } catch (FileNotFoundException e) {
                e.printStackTrace();
              }
              String lineTcp = "";
              try {
                while ((lineTcp = readerTCp.readLine()) != null) {
                  outputTcp.append(lineTcp+"<br>");
                }
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
            addLogInMongo(LevelEnum.ERROR.getValue(),tcpDumpDTO.getModifyBy(),"Destination directory  " +tcpDumpDTO.getTcpSettings().getSaveFilePath()+ " does not exist on server " +tcpDumpDTO.getServerN(),tcpDumpDTO.getID(),StatusEnum.ErrorCopy.getValue(),tcpDumpDTO, errMsg);
            return;
          }
          // errMsg is cleared here so the disk-space check starts from an empty buffer, without
          // text from the path check or the AdminServer setup.
          errMsg.setLength(0);
          // The free-space check runs df on the DTO's temporary file path, the directory where
          // tcpdump writes when the capture is not in place.
          if(!validateDiscSizeServer(tcpDumpDTO, errMsg)) {
            StringBuilder outputTcp=new StringBuilder();
            if(errMsg.toString().equals("")){
              outputTcp.append("Error: Not sufficient disc space is present at the server " +tcpDumpDTO.getServerN());
            }else{
              outputTcp.append("Error: In getting the disc space for the server "+tcpDumpDTO.getServerN()+" and getting error message as \n"+errMsg.toString()+" <br>");
              File fileTcp = new File(temporaryLocalFileName);
              BufferedReader readerTCp = null;
              try {
                readerTCp = new BufferedReader(new InputStreamReader(new FileInputStream(fileTcp)));
              } catch (FileNotFoundException e) {
                e.printStackTrace();
              }
              String lineTcp = "";
              try {
                while ((lineTcp = readerTCp.readLine()) != null) {
                  outputTcp.append(lineTcp+"<br>");
                }
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
            addLogInMongo(LevelEnum.ERROR.getValue(),tcpDumpDTO.getModifyBy(),"No sufficient disc space is present at the server  " +tcpDumpDTO.getServerN(),tcpDumpDTO.getID(),StatusEnum.ErrorCopy.getValue(),tcpDumpDTO, errMsg);
            return;
          }
          String tcpCommand="";
          // In a same-machine capture the file goes straight into the local destination; otherwise
          // it goes to the remote temporary path and is copied back later.
          String captureFilePath = isSameMachineSamePath ? tcpDumpSaveFilePath+"/"+tcpFileName : filePath;
          // The packet count takes priority over the duration. With -G n and -W 1, tcpdump stops
          // after the first n-second rotation, so a duration of 60 captures for about 60 seconds.
          // With neither set, 100 seconds is used.
          if(tcpDumpDTO.getTcpSettings().getNumPackets() > 0) {
            tcpCommand="tcpdump -i "+shellQuote(tcpDumpDTO.getInterfaceName())+" -w "+shellQuote(captureFilePath)+" -c "+tcpDumpDTO.getTcpSettings().getNumPackets();
          }
          else if(tcpDumpDTO.getTcpSettings().getMaxDuration()>0) {
            tcpCommand="tcpdump -i "+shellQuote(tcpDumpDTO.getInterfaceName())+" -w "+shellQuote(captureFilePath)+" -G "+tcpDumpDTO.getTcpSettings().getMaxDuration() +" -W 1";
          }
          else {
            tcpCommand="tcpdump -i "+shellQuote(tcpDumpDTO.getInterfaceName())+" -w "+shellQuote(captureFilePath)+" -G 100"+" -W 1";
          }
          // The port filter is appended after the options, where tcpdump reads trailing words as
          // its capture filter expression.
          if(tcpDumpDTO.getTcpSettings().getPort()>0) {
            tcpCommand+= " port "+tcpDumpDTO.getTcpSettings().getPort();
          }
          // Extra attributes are split into words and shell-quoted one by one, so quoting given by
          // the user groups words while the rest of the text is passed as literal arguments.
          if(tcpDumpDTO.getTcpSettings().getAddAttributes()!=null && !tcpDumpDTO.getTcpSettings().getAddAttributes().equals("") && !tcpDumpDTO.getTcpSettings().getAddAttributes().equals("undefined")) {
            tcpCommand+=" "+quoteArguments(tcpDumpDTO.getTcpSettings().getAddAttributes());
          }
          logger.info("Copy done on Dorrerio Server path "+tcpDumpDTO.getFilePath());
          if(debugLevel > 0){
          logger.info("TCP Command :{}",tcpCommand);
          }
          
          /*Sending acknowledge mail if mail flag is on input file*/
          String mailFlag = DashboardConfigProperties.getKeyWordValue("mailFlag","off");
          // The acknowledgement mail is sent only when the dashboard keyword mailFlag is "on" and
          // the capture was not triggered from an alert. A failed send is logged and never stops
          // the capture.
          if(mailFlag != null && !tcpDumpDTO.getTcpSettings().isCallFromAlert() && mailFlag.equals("on")) {           
            if(debugLevel > 0){
              logger.info("Sending mail");
            }
            if(sendMail(tcpDumpDTO.getServerN(),tcpCommand)){
              if(debugLevel > 0){
              logger.info("Ack mail is sent to the configured mail person");
              }
            }
            else 
            {
              if(debugLevel > 0){
              logger.error("Something wrong happend in sending the ack mail to the configured person");
            }
          }
        }
          // The remote command timeout defaults to the DTO's wait time. When a duration is set it
          // becomes the duration plus 30 seconds, in milliseconds, so 60 seconds gives 90000 ms.
          int durationTcp= (int)tcpDumpDTO.getWaitTime();
          
          if(tcpDumpDTO.getTcpSettings().getMaxDuration() > 0) {
            durationTcp= (tcpDumpDTO.getTcpSettings().getMaxDuration()+30)*1000;
          }
          
          if(debugLevel > 0){
            logger.info("Timeout duration for TCP Command: {}",durationTcp);
           }
          AdminServer adminServer = null; 
          // errMsg is passed to this AdminServer too, so a connection or command error lands in
          // the same buffer that the error log entries below record.
          adminServer = new AdminServer(tcpDumpDTO.getTr(), null, tcpDumpDTO.getTier(), tcpDumpDTO.getServerip(), tcpDumpDTO.getServerN(), AdminServer.DEFAULT_BOUND_MODE, ndcIP, ndcPort, errMsg, true);
          adminServer.setTimeout(durationTcp);
          
          String fileDumpPathForTCP =temporaryLocalFileName;
          FileOutputStream out=null;

          try {
            
            // tcpdump's console output goes into the shared scratch file. If that file cannot be
            // opened, the record is marked ErrorCopy and the thread ends.
            out = new FileOutputStream(fileDumpPathForTCP);
            if(debugLevel > 0){
              logger.info("Dumping tcp command result at path: {}",fileDumpPathForTCP);
            }
          } catch (FileNotFoundException e) {
            e.printStackTrace();
            addLogInMongo(LevelEnum.ERROR.getValue(),tcpDumpDTO.getModifyBy(),"Error in opening file "+fileDumpPathForTCP+" due to "+e.getMessage(),tcpDumpDTO.getID(),StatusEnum.ErrorCopy.getValue(),tcpDumpDTO, errMsg);
            return;
          }
          PrintStream printStream = null; 
          printStream = new PrintStream(out);
          // runCommand blocks until tcpdump finishes or the timeout runs out, so the copy step
          // below only starts after the capture has ended.
          boolean result= adminServer.runCommand(tcpCommand, printStream);
          printStream.close();
          // An exit value of 0 means the copy succeeded. A same-machine capture needs no copy, so
          // it starts at 0, while a remote one starts at -1 until nsu_server_admin reports a real
          // exit value.
          int exitNsuServerAdmin = isSameMachineSamePath ? 0 : -1;
          // When tcpdump fails, the record gets ErrorCopy with the AdminServer error text, and no
          // copy is tried.
          if(!result) {
            if(debugLevel > 0) {
              logger.info("Unable to execute TCP Command on server :{} due to :{} ",tcpDumpDTO.getServerN(),errMsg.toString());
            }
            StringBuilder outputTcp = new StringBuilder();
            outputTcp.append(errMsg.toString());
            //reading the info file and putting the result.
            File fileTcp = new File(fileDumpPathForTCP);
            BufferedReader readerTCp =  null;
            try {
              readerTCp = new BufferedReader(new InputStreamReader(new FileInputStream(fileTcp)));
            } catch (FileNotFoundException e) {
              e.printStackTrace();
            }
            String lineTcp="";
            try {
              while ((lineTcp = readerTCp.readLine()) != null) {
                outputTcp.append(lineTcp+"<br>");
              }
            } catch (IOException e) {
              e.printStackTrace();
            }
            addLogInMongo(LevelEnum.ERROR.getValue(),tcpDumpDTO.getModifyBy(),"Error in executing TCP Command on server "+tcpDumpDTO.getServerN() +" due to "+errMsg.toString(),tcpDumpDTO.getID(),StatusEnum.ErrorCopy.getValue(),tcpDumpDTO, errMsg);
          }
          else
          {
            if(debugLevel > 0) {
              logger.info("Going to download pcap file.");
            }
            String output = "";
            // Only remote captures are copied back: nsu_server_admin -G fetches filePath from the
            // server into the local destination directory, which is created first if it is
            // missing.
            if(!isSameMachineSamePath) {
              File file =  new File(tcpDumpSaveFilePath);
              if(!file.exists())
                file.mkdirs();
              ProcessBuilder processBuilder = new ProcessBuilder("nsu_server_admin", "-i", "-s", tcpDumpDTO.getServerip(), "-G", filePath, "-f", tcpDumpSaveFilePath);
              Process process = null;
              try {
                process = processBuilder.start();
              } catch (IOException e) {
                e.printStackTrace();
                addLogInMongo(LevelEnum.ERROR.getValue(),tcpDumpDTO.getModifyBy(),"Error in copying file from server " +tcpDumpDTO.getServerN()+" due to "+e.getMessage(),tcpDumpDTO.getID(),StatusEnum.ErrorCopy.getValue(),tcpDumpDTO, errMsg);
                return;
              }
              BufferedReader reader =  
                  new BufferedReader(new InputStreamReader(process.getInputStream()));

              // Standard output is read to its end first and then standard error, and both are
              // joined with "<br>" into the text reported when the copy fails.
              String line = "";
              try {
                while ((line = reader.readLine()) != null) {
                  output+=line+"<br>";
                }
              } catch (IOException e) {
                e.printStackTrace();
              }
              BufferedReader readerError =
                  new BufferedReader(new InputStreamReader(process.getErrorStream()));

              String lineError = "";
              try {
                while ((lineError = readerError.readLine()) != null) {
                  output+=lineError+"<br>";
                }
              } catch (IOException e) {
                e.printStackTrace();
              }
              
              try {
                process.waitFor();
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              // waitFor is called before exitValue because exitValue throws if the process is
              // still running.
              exitNsuServerAdmin = process.exitValue();
              if(debugLevel > 0){
                logger.info("exitNsuServerAdmin :{} ",exitNsuServerAdmin);
              }
            }
            // A non-zero exit value marks the record ErrorCopy. The message and the scratch file
            // contents are gathered here, but only the fixed text is logged to the record.
            if(exitNsuServerAdmin!=0) {
              StringBuilder outputTcp = new StringBuilder();
              outputTcp.append("Error in copying file from server " +tcpDumpDTO.getServerN()+"\n");
              outputTcp.append(output+"\n");
              jsonObject.put(ResultJsonKeys.msg.getValue(), outputTcp.toString());
              if(debugLevel > 0){
                logger.info("Unable to download pcap file :{} ",outputTcp.toString());
              }
              File fileTcp = new File(fileDumpPathForTCP);
              outputTcp.append( "Command result :");
              BufferedReader readerTCp =  null;
              try {
                readerTCp = new BufferedReader(new InputStreamReader(new FileInputStream(fileTcp)));
              } catch (FileNotFoundException e) {
                e.printStackTrace();
              }
              String lineTcp="";
              try {
                while ((lineTcp = readerTCp.readLine()) != null) {
                  outputTcp.append(lineTcp+"\n");
                }
              } catch (IOException e) {
                e.printStackTrace();
              }
              addLogInMongo(LevelEnum.ERROR.getValue(),tcpDumpDTO.getModifyBy(),"Error in copying file from server " +tcpDumpDTO.getServerN(),tcpDumpDTO.getID(),StatusEnum.ErrorCopy.getValue(),tcpDumpDTO, errMsg);
            }
            else {
              if(debugLevel > 0) {
                logger.info("File downloaded successfully.");
              }
              // Success sets the record to Completed and logs the local destination, where the
              // pcap can now be found.
              addLogInMongo(LevelEnum.INFO.getValue(),tcpDumpDTO.getModifyBy(),"Dump file copied successfully on dorrerio server path "+tcpDumpSaveFilePath,tcpDumpDTO.getID(),StatusEnum.Completed.getValue(),tcpDumpDTO, errMsg);
            }
          }
          //delete the dump file from the remote server, unless copying it back failed
          if(!isSameMachineSamePath && (!result || exitNsuServerAdmin == 0)){
            // The delete runs in the background and is not waited on, so the record update below
            // does not depend on the remote delete finishing.
            deletingFileFromServer(tcpDumpDTO.getServerip(),filePath);
            if(debugLevel > 0){
              logger.info("File deleted successfully from path: {} ",filePath);
            }
          }

          //Set File size and update ActualDuration
          tcpDumpDTO.setFileSize(new File(tcpDumpSaveFilePath+"/"+tcpFileName).length());
          // File.length is 0 when the local pcap is missing, so failed captures are stored with
          // size 0. The duration is rounded to whole seconds, so 12499 ms becomes 12.
          tcpDumpDTO.setActualDuration(Math.round((System.currentTimeMillis() - startTimeTcp) / 1000.0));
          // This final update writes the whole DTO, including the status set by the last
          // addLogInMongo call, the file size and the duration.
          if(!update(gson.toJson(tcpDumpDTO),tcpDumpDTO.getID(), errMsg)) {
            jsonObject.clear();
            jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.WARNING);
            jsonObject.put(ResultJsonKeys.msg.getValue(), errMsg.toString());
          }
        }
          
      };
      // The capture runs on a plain unmanaged thread, so the caller has no handle to wait on or
      // cancel it.
      Thread t = new Thread(run);
      t.start();
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
      jsonObject.put(ResultJsonKeys.msg.getValue(),"Taking TCP dump on server "+tcpDumpDTO.getServerN());
      return jsonObject;
    } catch(Exception e) {
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
      jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in taking tcp dump due to " + e);
      jsonObject.put(ResultJsonKeys.details.getValue(), e.getMessage());
      logger.error("Error in taking TCP dump. Error message: {}" ,e.getMessage());
    }
    return jsonObject;
    
  }

  /**
   * Runs rm -f on the server through nsu_server_admin and does not wait for the process or read
   * its output, so a failed delete is never reported.
   */
  private void deletingFileFromServer(String serverName, String filePath) {

    try {
      if(debugLevel > 0){
        logger.info("Method called for deleting file from server: {} file path: {} ",serverName,filePath);
      }
      // The path is shell-quoted inside the rm string, so a file name with spaces or quotes stays
      // a single argument to rm on the remote server.
      ProcessBuilder processBuilder = new ProcessBuilder("nsu_server_admin", "-i", "-s", serverName, "-c", "rm -f " +shellQuote(filePath));
      processBuilder.start();  
    } catch (Exception e) {
      logger.error("Exception : {} ",e);
    }
  }

  /**
   * Returns the value unchanged when it contains only characters that are safe in a shell.
   * Otherwise it wraps the value in single quotes. null and the empty string both become ''.
   */
  private static String shellQuote(String value) {
    if (value == null) {
      return "''";
    }
    // A value made only of letters, digits and characters such as _ @ % + = : , . / \ { } - is
    // passed through as is, so "/tmp/a.pcap" stays unquoted.
    if (!value.isEmpty() && value.matches("[A-Za-z0-9_@%+=:,./\\\\{}-]+")) {
      return value;
    }
    // Each inner single quote is replaced by '\'' (close the quote, add an escaped quote, reopen
    // it), so "it's" becomes 'it'\''s' and "a b" becomes 'a b'.
    return "'" + value.replace("'", "'\\''") + "'";
  }

  /**
   * Splits a free-form argument string into shell words and shell-quotes each one, then joins them
   * with single spaces. For example, -s 0 "host x" becomes -s 0 'host x'.
   */
  private static String quoteArguments(String args) {
    StringBuilder result = new StringBuilder();
    StringBuilder token = new StringBuilder();
    boolean inToken = false;
    char quote = 0;
    // While inside quotes, every character up to the matching quote is added to the token and the
    // quote characters themselves are dropped. A quote with no closing match keeps the rest of the
    // string in one token.
    for (char c : args.toCharArray()) {
      if (quote != 0) {
        if (c == quote) quote = 0; else token.append(c);
      } else if (c == '\'' || c == '"') {
        quote = c;
        inToken = true;
      } else if (Character.isWhitespace(c)) {
        if (inToken) {
          // Starting a quote sets inToken, so an empty pair "" still produces an argument, which
          // is quoted as ''.
          result.append(result.length() > 0 ? " " : "").append(shellQuote(token.toString()));
          token.setLength(0);
          inToken = false;
        }
      } else {
        token.append(c);
        inToken = true;
      }
    }
    // The last word is flushed here because no whitespace follows it to trigger the flush inside
    // the loop.
    if (inToken) {
      result.append(result.length() > 0 ? " " : "").append(shellQuote(token.toString()));
    }
    return result.toString();
  }

  /**
   * Sends an HTML notice with the server name, the local time and the full tcpdump command. It
   * returns false when sending fails or any setting is invalid.
   */
  private boolean sendMail(String serverName, String tcpDumpCommand) 
  {
    if(debugLevel > 0){
      logger.info("Method called. server Name : {}  Command Name:{}", serverName, tcpDumpCommand);
    }
    try {
      long startMailTime = System.currentTimeMillis();
      MailSender mailSender=new MailSender();
      String tCPDumpRecieverMailId = DashboardConfigProperties.getKeyWordValue("recieverMailId", "");
      // Receivers are a comma-separated list. The first goes into setSmtpProperty and the rest are
      // added one by one, so "a,b,c" sets a as the main receiver and adds b and c.
      String arrTCPDumpRecieverMailId[] = tCPDumpRecieverMailId.split(",");
      String tCPDumpSenderMailId = DashboardConfigProperties.getKeyWordValue("senderMailId", "");
      String host = DashboardConfigProperties.getKeyWordValue("mailHost","");
      // An empty or non-numeric mailPort throws NumberFormatException, which the catch turns into
      // a false result, so no mail is sent.
      int port = Integer.parseInt(DashboardConfigProperties.getKeyWordValue("mailPort","").trim());
      String password = DashboardConfigProperties.getKeyWordValue("mailPassword","");
      if(debugLevel > 0){
        logger.info("TCP Dump Received Mail ID:{} TCP Dump Sender Mail ID:{} Host:{} Port:{} ", tCPDumpRecieverMailId, tCPDumpSenderMailId, host, port);
      }
      /*Set SMTPProperty*/
      mailSender.setSmtpProperty(host, port, tCPDumpSenderMailId, password,arrTCPDumpRecieverMailId[0],"");   
      /*Set Reciepients*/
      if(arrTCPDumpRecieverMailId.length > 1)
      {
        for(int i=1; i<arrTCPDumpRecieverMailId.length; i++)
        {
          mailSender.setReciepients(arrTCPDumpRecieverMailId[i]);
        }
      }
      // The subject and body are built from the server name and command, and the time uses the
      // MM/dd/yyyy HH:mm:ss pattern in the default time zone.
      if(!mailSender.sendMail("[Info] Started Tcp dump on "+ serverName,"Started Tcp dump on "+ serverName+" at "+ convertDateTimeStampToFormattedString(System.currentTimeMillis(), "MM/dd/yyyy HH:mm:ss", TimeZone.getDefault()) +"<br> Tcp dump command is : "+tcpDumpCommand)){
          return false;
      }
      if(debugLevel > 0){
        logger.info("Mail send succesfully and the time taken is :{} ",((System.currentTimeMillis()-startMailTime))+" ms");
      }
      return true;
    } catch (Exception e) {
      logger.error("Exception: {}",e);
      return false;
    }
    
  }

  /**
   * Runs ls -d on the requested save path on the server. Any non-blank output counts as the
   * directory existing, and failures add text to errMsg for the caller's error log entry.
   */
  private boolean validateDestinationPath(TCPDumpDTO tcpDumpDto, StringBuffer errMsg) {
    try {
      String localServerPath=  "/tmp/server" + tcpDumpDto.getServerip() +  ".info";
      int durationTcp= 30000;

      // The path is shell-quoted, so a save path containing spaces is checked as one directory
      // instead of several.
      String cmd= "ls -d "+shellQuote(tcpDumpDto.getTcpSettings().getSaveFilePath());
      AdminServer adminServer = null; 
      adminServer = new AdminServer(tcpDumpDto.getTr(), null, tcpDumpDto.getTier(), tcpDumpDto.getServerip(), tcpDumpDto.getServerN(), AdminServer.DEFAULT_BOUND_MODE, ndcIP, ndcPort, errMsg, true);
      adminServer.setTimeout(durationTcp);
      if(debugLevel >0){
        logger.info("Validating destionation path. Running command:{} and dumping result in path :{}",cmd,localServerPath);
      }
      FileOutputStream out = new FileOutputStream(localServerPath);
      PrintStream printStream = null; 
      printStream = new PrintStream(out);
      boolean result= adminServer.runCommand(cmd, printStream);
      printStream.close();
      if(debugLevel > 0){
        logger.info("Validating destionation path status: {} ",result);
      }
      // The error text is built from errMsg itself, so anything AdminServer wrote there is carried
      // into the appended message.
      if(result==false) {
        errMsg.append("Error in validating destination path using command " +cmd+" is "+errMsg.toString());
        return false;
      }
      //reading the info file and putting the result.
      File file = new File(localServerPath);
      BufferedReader reader =  new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      String line = "";
      // The loop stops at the first non-blank line. If the output was empty or only blank lines,
      // line is null after the loop.
      while ((line = reader.readLine()) != null) {
        if(!line.trim().equals(""))
          break;
      }
      reader.close();
      if(debugLevel > 0) {
        logger.info("command gives the output as :{} ", line);
      }
      // True when some non-blank output was found, false when the command printed nothing.
      return line != null;
    }
    catch (Exception e) {
      logger.error("Exception : {} ",e);
      errMsg.append("Exception in validating destination path " +errMsg.toString());
      return false;
    }
  }

  /**
   * Runs df -m on the temporary file path and passes when more than 200 MB is available. Command
   * failures and exceptions return false and add text to errMsg.
   */
  private boolean validateDiscSizeServer(TCPDumpDTO tcpDumpDto, StringBuffer errMsg) {
    try {
      int durationTcp= 30000;
      String localServerPath=  "/tmp/server" + tcpDumpDto.getServerip() +  ".info";
      // df -m reports sizes in megabytes, and its column order is Filesystem, 1M-blocks, Used,
      // Available, Use%, Mounted on.
      String cmd= "df -m "+shellQuote(tcpDumpDto.getFilePath());
      AdminServer adminServer = null; 
      adminServer = new AdminServer(tcpDumpDto.getTr(), null, tcpDumpDto.getTier(), tcpDumpDto.getServerip(), tcpDumpDto.getServerN(), AdminServer.DEFAULT_BOUND_MODE, ndcIP, ndcPort, errMsg, true);
      adminServer.setTimeout(durationTcp);
      if(debugLevel >0){
        logger.info("Validating Disc Size Server . Running command:{} and dumping result in path :{}",cmd,localServerPath);
      }
      FileOutputStream out = new FileOutputStream(localServerPath);
      PrintStream printStream = null; 
      printStream = new PrintStream(out);
      boolean result= adminServer.runCommand(cmd, printStream);
      printStream.close();
      if(debugLevel > 0){
        logger.info("Validating Disc Size Server status:{} ",result);
      }
      if(result==false) {
        errMsg.append("Error in validating disc size server" +cmd+ "is :"+errMsg.toString());
        return false;
      }
      //reading the info file and putting the result.
      File file = new File(localServerPath);
      BufferedReader reader =  new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      String line="";
      int counter=1;
      // 201 is used when no data line can be parsed, so the check passes if df printed only its
      // header.
      int availableMB = 201;
      while ((line = reader.readLine()) != null) {
        // The first line is skipped as the df header. Every later line is parsed, and the last
        // parsed value decides the result.
        if(counter > 1) {
          //line: /dev/sda1       245634788  42133788 191189864  18% /
          String arrLine[]=line.split(" ");
          ArrayList<String> arrList=new ArrayList<>();
          for(int i=0; i<arrLine.length;i++) {
            String str=arrLine[i].trim();
            if(!str.equals("")){
              arrList.add(str);
            }
          }
          // A full six-field row holds the available size at index 3, so the row in the comment
          // above yields 191189864.
          if(arrList.size() > 5) {
            availableMB=Integer.parseInt(arrList.get(3).trim());
          }
          else if(arrList.size() > 4) {
            availableMB=Integer.parseInt(arrList.get(2).trim());
          }
        }
        else{
          counter++;
        }
      }
      reader.close();
      
      if(debugLevel > 0){
        logger.info("memInBytes: {} ",availableMB);
      }
      // The threshold is strict, so exactly 200 MB available fails the check.
      if(availableMB > 200){
        return true;
      }
      else
        return false;
    } catch (Exception e) {
      logger.error("Exception : {} ",e);
      errMsg.append("Exception in validating disc size server " +errMsg.toString());
      return false;
    }
  }

  /**
   * Compares the server's resolved address with every address on every local network interface. It
   * returns true only on an address match where the save path also equals the local destination,
   * and any exception gives false.
   */
  private boolean isSameMachineWithTmpDestinationPath(String serverName, String saveFilePath, int testRun, String tierName, String tcpDumpSaveFilePath) {
    try {
      if(debugLevel > 0){
        logger.info("Method called for the server:{} and destination path is :{}" , serverName, saveFilePath);
      }
      
      InetAddress.getLocalHost();
      Enumeration<NetworkInterface> n = NetworkInterface.getNetworkInterfaces();
      InetAddress addr = null;
      while (n.hasMoreElements()) 
      {
          NetworkInterface e = n.nextElement();
          
          Enumeration<InetAddress> a = e.getInetAddresses();
          while (a.hasMoreElements())
          {
              addr = a.nextElement();
              // InetAddress.toString has the form "host/address", so taking the part after "/"
              // gives the server's numeric address for comparison. The lookup is repeated for each
              // local address.
              if(InetAddress.getByName(serverName).toString().split("/")[1].equals(addr.getHostAddress()))
              {
                // Only trailing "/" or "//" variants are accepted, so any other spelling of the
                // same directory counts as a different path.
                if(saveFilePath.equals(tcpDumpSaveFilePath) || saveFilePath.equals(tcpDumpSaveFilePath+"/") || saveFilePath.equals(tcpDumpSaveFilePath+"//"))
                { 
                  return true;
                }
              }
          }
      }
      return false;
    } 
    catch (Exception e) {
          logger.error("Exception : {} ",e);
          return false;
     }
  }

  /**
   * Maps a stored status code to its display label. Running, StillRunning and Copying all show "In
   * Progress", and any code without a mapping shows Error.
   */
  public String getMapStatus(int status)
  {
    if(status == DiagnosticConstants.StatusEnum.Running.getValue())
    {
      return "In Progress";
    }
    else if(status == DiagnosticConstants.StatusEnum.StillRunning.getValue())
    {
      return  "In Progress";
    }
    else if(status == DiagnosticConstants.StatusEnum.Completed.getValue() || status == DiagnosticConstants.StatusEnum.ErrorAgentDelete.getValue())
    {
      // ErrorAgentDelete is shown as Completed, like a normal finish.
      return  DiagnosticConstants.StatusEnum.Completed.toString();
    }
    else if(status == DiagnosticConstants.StatusEnum.Stopped.getValue())
    {
      return "Stopping";
    }
    else if(status == DiagnosticConstants.StatusEnum.Copying.getValue())
    {
      return "In Progress";
    }
    else
    	return DiagnosticConstants.StatusEnum.Error.toString();
  }
  
  /**
   * Appends a log entry to the record and optionally changes its status, then writes the whole DTO
   * back. It returns the DTO it used, or null when it had to load the record and none was found.
   */
  public TCPDumpDTO addLogInMongo(int level, String user, String msg, String id,int statusEnum,TCPDumpDTO tcpInfoDto, StringBuffer errMsg)
  {
    try
    {
      logger.info("Id {}, level {}, user {}, status {} and \n message {}",id,level,user,statusEnum,msg);
      // When no DTO is passed, the record is loaded by id and its ID is set explicitly, since the
      // ID is applied to the DTO separately from the stored fields.
      if(tcpInfoDto == null)
      {
        JSONObject jsonObject = this.getRecordById(id, errMsg);
        if(jsonObject == null)
        {
          return tcpInfoDto;
        }
        logger.info("Get Object by Id {} and \n Object  {} and \n message {}",id,jsonObject,errMsg);
        tcpInfoDto = gson.fromJson(jsonObject.toString(),TCPDumpDTO.class);
        tcpInfoDto.setID(id);
      }
      // -1 means keep the current status, which is why takeTCPDump passes -1 for its "Starting"
      // entry.
      if(statusEnum != -1)
      {
         tcpInfoDto.setStatus(statusEnum);
      }
      tcpInfoDto.addLogs(level, user, msg);
      // An update failure is only logged, so callers always continue whether or not the entry was
      // saved.
      if(!update(gson.toJson(tcpInfoDto),tcpInfoDto.getID(),errMsg))
      {
        logger.error("Error in adding log in mongo {}. Error message: {}",tcpInfoDto,errMsg);
      }
    } catch (Exception e) {
      logger.trace("Error in adding log in mongo {}. Error message: {}",tcpInfoDto,errMsg);
    }
    return tcpInfoDto;
  }
  
  /**
   * Returns all records, each with a display status and a plain ID added. It returns null when the
   * listing fails, and the entries already enriched when an exception stops the loop.
   */
  public JSONArray getList(StringBuffer errMsg) {
    JSONArray jsonArray = new JSONArray();
    int status;
    try {
      jsonArray = list(errMsg);
      if(jsonArray == null)
      {
        return jsonArray;
      }
      for(int i=0;i < jsonArray.size();i++)
      {
        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
        String _id = getOID(jsonObject);
        // The status defaults to Error so that a missing or unreadable status field maps to the
        // Error label.
        status = StatusEnum.Error.getValue();
        try {
          if(jsonObject.get(JFRJsonKeys.status.getValue()) != null)
          {
            // The parsed JSON stores numbers as Long, so the cast is to Long before narrowing to
            // int.
            status = ((Long) jsonObject.get(JFRJsonKeys.status.getValue())).intValue();
          }
          
        } catch (Exception e) {
          logger.trace("Getting Unknown Status for Object {} Error = ",jsonObject,e);
        }
        // mStatus holds the display label from getMapStatus next to the raw status code, and ID
        // holds the plain id string.
        jsonObject.put(JFRJsonKeys.mStatus.getValue(), getMapStatus(status));
        jsonObject.put(JFRJsonKeys.ID.getValue(),_id);
      }
    } catch (Exception e) {
      e.printStackTrace();
      logger.trace("Exception in reading",e);
    }
    return jsonArray;
    
  }
  
  /**
   * Deletes the local pcap and then the record. It returns SUCCESS only when both work; otherwise
   * it returns FAIL with each error joined into one message.
   */
  public JSONObject deleteFromDorrerioServer(TCPDumpDTO tcpDumpDTO) {
    JSONObject jsonObject = new JSONObject();
    String  downloadFilePath = tcpDumpDTO.getDorrerioServerPath() + "/" + tcpDumpDTO.getFileName();
    StringBuffer outMsg = new StringBuffer();
    StringBuilder message = new StringBuilder();
    try {
      // count counts failures. A missing file counts as one, but the record delete is still tried,
      // so a record whose file is already gone can still be removed.
      int count = 0;
      if(downloadFilePath != null)
      {
        if(!downloadFilePath.equals(""))
        {
          File downloadFile = new File(downloadFilePath);
          if(!downloadFile.exists())
          {
            count++;
            message.append("File '"+tcpDumpDTO.getDorrerioServerPath()+"' does not exist");
            jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
            jsonObject.put(ResultJsonKeys.msg.getValue(), message.toString());
          }
          else
          {
            if(!downloadFile.delete())
            {
              count++;
              message.append("Error in deleting file '"+tcpDumpDTO.getDorrerioServerPath()+"'");
              jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
              jsonObject.put(ResultJsonKeys.msg.getValue(), message.toString());
            }
          }
        }
      }
      // The record is deleted even after a failed file delete, and its error text is appended to
      // the message collected so far.
      if(!delete(tcpDumpDTO.getID(),outMsg))
      {
        count++;
        message.append(outMsg.toString());
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
        jsonObject.put(ResultJsonKeys.msg.getValue(), message.toString());
      }
      
      // With no failures, any partial contents are cleared and a plain SUCCESS result is returned.
      if(count == 0)
      {
        jsonObject.clear();
        jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.SUCCESS);
        jsonObject.put(ResultJsonKeys.msg.getValue(),"Deleted successfully.");
      }
    } catch (Exception e) {
      e.printStackTrace();
      jsonObject.put(ResultJsonKeys.status.getValue(), ResultTypeEnum.FAIL);
      jsonObject.put(ResultJsonKeys.msg.getValue(), "Error in deleting file '"+e.getMessage());
      logger.trace(jsonObject.get(ResultJsonKeys.msg.getValue()),e);
    }
    return jsonObject;
  }
}
