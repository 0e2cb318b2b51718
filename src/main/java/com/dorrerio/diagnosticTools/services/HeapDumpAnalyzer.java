/*
 * Analyzes a Java heap dump found in a directory and returns either a JSON map of jdmpview output
 * or a relative "../logs/..." path to HTML reports made by Eclipse Memory Analyzer (MAT).
 * analyzeHeapDump is the entry point: a ".gz" dump is first unpacked by decompressGzFile into a
 * per-dump directory, and the first line of the dump decides between the jdmpview path
 * (runphdanalyzer) and the MAT path (runMatAnalyzer). Every external tool runs through "/bin/sh
 * -c" via runCommandOnShell or runCommandOnShelloutput. These share the static resultBuffer with
 * modifyFile, so error text must be read right after the call that set it. A returned string that
 * starts with "Error" means failure.
 */
package com.dorrerio.diagnosticTools.services;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pac1.Bean.Config;
import pac1.Bean.infoclass;
import pac1.Bean.rptUtilsBean;

/**
 * debugLevel is not declared here and so comes from DiagnosticRecordsService; every "if
 * (debugLevel > 0)" check gates only logging.
 */
public class HeapDumpAnalyzer extends DiagnosticRecordsService 
{
  private static final String className = "HeapDumpAnalyzer";
  /**
   * Shared by all instances and calls, and lazily created. Each shell run clears it, and it then
   * holds that run's first error line or "exit value N". modifyFile also clears it and stores an
   * IO error message. runMatAnalyzer reads it to build its error strings.
   */
  static StringBuffer resultBuffer = null;
  private static final Logger logger = LogManager.getLogger(HeapDumpAnalyzer.class);
  
  /**
   * Dispatches on the extension: ".gz" is unpacked and then analyzed, ".hprof" is analyzed in
   * place, and any other name goes straight to jdmpview. Any unexpected exception ends in the
   * outer catch as "Error : " plus the exception text.
   */
  public  String analyzeHeapDump(String path, String fileName, String theme, String phdargs) 
  {
      try{
        String pathForFile=path+"/"+fileName;
        if (debugLevel > 0) 
          logger.info("Path {}, FileName {}, theme {}, pathForFile {}", path, fileName, theme, pathForFile);
        File file=new File(pathForFile);
        // A missing dump is reported as a string rather than thrown, so callers only ever see
        // strings.
        if(!file.exists())
        {
          logger.error(" {} does not exist.",pathForFile);
          return "Error: "+ pathForFile +" doesn't exist";
        }
         if(fileName.endsWith(".gz"))
         {

            // Only the last ".gz" is stripped, e.g. "a.hprof.gz" becomes "a.hprof", the name the
            // decompressed copy gets.
            String newFileName= fileName.substring(0,fileName.lastIndexOf(".gz"));
            if(decompressGzFile(pathForFile,path,newFileName )) {
               // path now points at the per-dump directory made by decompressGzFile, e.g.
               // ".../heapDump" with "a.hprof.gz" becomes ".../heapDump/a", which holds "a.hprof".
               path=path+"/"+fileName.substring(0,fileName.lastIndexOf(".hprof"));
               
               try(BufferedReader br = new BufferedReader(new FileReader(path+"/"+newFileName))) 
               {
                 String s = br.readLine();
                 // A dump whose first line contains "portable heap dump" goes to jdmpview, and
                 // anything else goes to MAT. An empty file makes readLine return null, so
                 // contains throws and the catch below returns an Error string.
                 if(s.contains("portable heap dump")) {
                  if (debugLevel > 0) 
                    logger.info("Running phd newFileName {} phdargs {} ", newFileName,  phdargs);
                   return runphdanalyzer(path+"/"+newFileName, phdargs);
                 }
                 else
                 {
                  if (debugLevel > 0) 
                    logger.info("running mat on {}  ", newFileName);                  
                   return runMatAnalyzer(path,newFileName,theme);
                 }
               } 
               catch (Exception e) 
               {
                 logger.trace("Exception {} ", e);
                 return "Error : "+e;                
               }
            }
            else {
               logger.error(" {} while decompressing heap dump",path);    					
               return "Error: "+path +" while decompressing heap dump"; 		
            }
         }
         
         else if(fileName.endsWith(".hprof")) {
          try(BufferedReader br = new BufferedReader(new FileReader(pathForFile))) 
          {
            String s = br.readLine();
            // Only the PHD case returns from this block. Other hprof files fall through to the MAT
            // setup below.
            if(s.contains("portable heap dump")) {
              if (debugLevel > 0) 
                logger.info("Running phd pathForFile {} phdargs {} ", pathForFile,  phdargs);
              return runphdanalyzer(pathForFile, phdargs);
            }
          } 
          catch (Exception e) 
          {
            logger.trace("Exception {} ", e);
            return "Error : "+e;                
          }          
          // The report directory is named after the dump without ".hprof", e.g. "b.hprof" under
          // ".../logs/heapDump" gives ".../logs/heapDump/b".
          String dumpDir= fileName.substring(0,fileName.lastIndexOf(".hprof"));
          if (debugLevel > 0) 
            logger.info("Dump Directory {}  ", dumpDir);  
          String filePath=path+"/"+dumpDir;
          if (debugLevel > 0) 
            logger.info("File Path{}  ", filePath);  
          File f=new File(filePath+"/SystemOverview/index.html");
          // An existing SystemOverview/index.html means MAT already ran, so the cached reports are
          // reused. Only the part from "/logs/" on is returned, e.g. "../logs/heapDump/b". A path
          // without "/logs/" makes substring(-1) throw, which the outer catch turns into an Error
          // string.
          if(f.exists()) {
            if (debugLevel > 0) 
              logger.info("SystemOverview exits.");
            return ".."+filePath.substring(filePath.indexOf("/logs/"));
          }
          checkAndMakeDirectory(filePath);
          // Creates the link "b/b.hprof" pointing at the sibling "b.hprof", so that MAT writes its
          // output zips inside the report directory. A link that already exists counts as success.
          if(makeSoftLinks(filePath+"/"+fileName,filePath+".hprof")) {
              return runMatAnalyzer(filePath,fileName,theme);  
          }
          else {
             return "Error: While copying heap file from backend";
          } 
          
         }
         else return runphdanalyzer(pathForFile,phdargs);           
      }
      catch(Exception e)
      {
        e.printStackTrace();
        logger.trace("Exception {} ", e);
        return "Error : "+e;
      }

  }


  /**
   * Returns false for null as well as for non-numeric text. runphdanalyzerCmdClassInfo uses it to
   * find where the numeric rows of jdmpview output begin.
   */
  public static boolean isInteger(String s) 
  {
        try { 
            Integer.parseInt(s); 
        } catch(NumberFormatException e) { 
            return false; 
        } catch(NullPointerException e) {
            return false;
        }
        // only got here if we didn't return false
        return true;
  }

  /**
   * Wraps the string in single quotes and turns each embedded quote into '\'' (close, escaped
   * quote, reopen), so sh sees one literal word. For example, it's becomes 'it'\''s'.
   */
  private static String shellQuote(String s)
  {
    return "'" + s.replace("'", "'\\''") + "'";
  }

  /**
   * Splits on runs of whitespace and quotes each word on its own, so "info heap ALL " becomes
   * 'info' 'heap' 'ALL'. The leading and trailing blanks are trimmed, and empty input gives an
   * empty string.
   */
  private static String shellQuoteWords(String args)
  {
    StringBuilder sb = new StringBuilder();
    for (String word : args.trim().split("\\s+"))
    {
      if (word.isEmpty())
        continue;
      if (sb.length() > 0)
        sb.append(' ');
      sb.append(shellQuote(word));
    }
    return sb.toString();
  }
   /**
    * With phdargs set, runs only that jdmpview command and returns {phdargs: output} as JSON.
    * Otherwise it combines the sorted class list with one entry per configured command, keyed by
    * description. Key order in the JSON follows HashMap iteration, not file order.
    */
   private static String runphdanalyzer(String FilePath, String phdargs)
   {
     HashMap hmap=new HashMap();
     if(phdargs!=null) {
      
         hmap.put(phdargs, runphdanalyzerCmd(FilePath, phdargs));
         Gson gson = new Gson();
         return gson.toJson(hmap);
     }
    
    hmap.put("Heap Objects Information", runphdanalyzerCmdClassInfo(FilePath, "info class"));

    Vector cmds=getDefaultCmdsFromFile();
    
    // Starts at 1 to skip the "command|description" header that createIBMCommandsFile writes. An
    // empty or unreadable config runs no extra commands.
    for(int i =1;i<cmds.size();i++)
    {
        String s=cmds.get(i).toString();
        logger.debug(className,"","","", s);
        // The pipe is escaped because split takes a regex, in which a bare | means alternation.
        // Each line must contain a "|", or cmdinfo[1] does not exist.
        String[] cmdinfo = s.split("\\|");
        String cmdname=cmdinfo[0];
        String desc=cmdinfo[1];
        logger.debug(className,"","","", "command :::::::"+i+":::"+cmdname+":::::::"+desc);
        hmap.put(desc, runphdanalyzerCmd(FilePath, cmdname));
    }

      Gson gson = new Gson();
      return gson.toJson(hmap);
   }
      /**
       * Returns the jdmpview output for one command, or null if neither the tool nor its zip can
       * be made available.
       */
      private static String runphdanalyzerCmd(String FilePath, String phdargs)
   {
       String message;
       message = "Error : parsing phd file";
       
        String jdmpPath= Config.getWorkPath() + "/thirdparty/ibmtools/bin/jdmpview";
         File f=new File(jdmpPath);
         // When jdmpview is missing, ibmtools.zip is unpacked into thirdparty, and jdmpPath is
         // then used without a second check.
         if(!f.exists())
         {
           String zipPath= Config.getWorkPath() + "/thirdparty/gui_signed_jars/ibmtools.zip";
           f=new File(zipPath);
           if(!f.exists())
           {
              return null;
           }
          String unzipCmd = "unzip -d "+Config.getWorkPath() +"/thirdparty "  +zipPath;
          if(!runCommandOnShell(unzipCmd,false))
          {
            return null;
          }
         }
        // Gives "jdmpview -core 'dump' 'word' ...". The dump path and each argument word are
        // quoted separately so spaces and quotes in them stay literal.
        String jdmpCommand= jdmpPath + " -core "+ shellQuote(FilePath) +" "+shellQuoteWords(phdargs) +"\n";
        logger.debug(className,"","","",jdmpCommand);
        message=runCommandOnShelloutput(jdmpCommand,true);
        // Keeps only the text after the last place the dump path appears in the output, so the
        // echoed start-up lines before it are dropped. Output without the path is kept whole. The
        // path is used as a regex here.
        String[] lines = message.split(FilePath);
        message= lines[lines.length -1];
        return message;


   }

    /**
     * Runs "info class" and turns the table into a list of infoclass rows, sorted by getSize in
     * descending order.
     */
    private static ArrayList runphdanalyzerCmdClassInfo(String FilePath, String phdargs)
   {
       String message;
       message = "Error : parsing phd file";
       

        String jdmpPath= Config.getWorkPath() + "/thirdparty/ibmtools/bin/jdmpview";
         File f=new File(jdmpPath);
         if(!f.exists())
         {
           String zipPath= Config.getWorkPath() + "/thirdparty/gui_signed_jars/ibmtools.zip";
           f=new File(zipPath);
           if(!f.exists())
           {
              return null;
           }
          String unzipCmd = "unzip -d "+Config.getWorkPath() +"/thirdparty "  +zipPath;
          if(!runCommandOnShell(unzipCmd,false))
          {
            return null;
          }
         }
        
        String jdmpCommand= jdmpPath + " -core "+ shellQuote(FilePath) +" "+shellQuoteWords(phdargs) +"\n";
        logger.debug(className,"","","",jdmpCommand);
        message=runCommandOnShelloutput(jdmpCommand,true);

        // Cuts the output at the last echo of the command text, so only the table that follows is
        // parsed.
        String[] lines = message.split(phdargs);
        logger.debug(className,"","","",message+"\n"+phdargs);
       // Text that starts with whitespace yields an empty first token. The search below skips it
       // because isInteger rejects it.
       String[] arr=lines[lines.length-1].split("\\s+");
      ArrayList<infoclass> al = new ArrayList<infoclass>(); 
      int start=0;
       for(int i=0;i<arr.length;i++)
      {
        // The first integer token marks the first row. If none is found, parsing starts at token
        // 0.
        if(isInteger(arr[i]))
        {
          start=i;
          break;
        }

      }
        // Reads tokens in threes (integer, number, name) up to "Total". The i=i+2 below and the
        // loop's i++ move to the next row. For example, "12 480 java/lang/String 3 0 Foo Total"
        // keeps only the row (12, 480.0, java/lang/String), because Foo's second value is 0.
        for(int i=start;i<arr.length;i++)
      {
        
        if(arr[i].equals("Total")) break;
        
        if(Double.parseDouble(arr[i+1])>0)
         al.add(new infoclass(Integer.parseInt(arr[i]),Double.parseDouble(arr[i+1]),arr[i+2]));

        i=i+2;
      }
       Collections.sort(al, new Comparator<infoclass>()
       {
            @Override
            public int compare(infoclass s1, infoclass s2) {
                // Larger sizes sort first. The difference is truncated to int.
                return (int)(s2.getSize()- s1.getSize());
            }
       });
       return al;
      

   }

   /**
    * Returns every line of .nd/ibmCommands.conf, header included. The directory and a default file
    * are created first if missing. A read failure is swallowed, and the lines read up to that
    * point are returned.
    */
   private static Vector getDefaultCmdsFromFile()
  {
    BufferedReader br = null;
    String sCurrentLine;
    Vector vector=new Vector();
    String dirPath= Config.getWorkPath() + "/.nd";
    String fileName = dirPath+"/ibmCommands.conf";
    File ndDirPath = new File(dirPath);
		try {
          if(!ndDirPath.exists())
			 if(ndDirPath.mkdirs())
				logger.debug("IBM Commands","ibm commands  file","","", "Directory created successfully");
		} 
    catch(Exception e)
		{
			logger.trace(className, "", "", "","Exception = ",e);
		}       
       File confFile = new File(fileName);

        // Create the default commands file if it does not exist
        if(!confFile.exists()){
          createIBMCommandsFile(fileName);
        }
       try {

            br = new BufferedReader(new FileReader(fileName));
            while ((sCurrentLine=br.readLine())!=null) {
             vector.add(sCurrentLine);
            }
             br.close();
        } 
        catch (Exception e) 
        {
            
        }
       
       return vector;
  }
  
  /**
   * Writes the header and then one "command|description" line per default command. That is the
   * format runphdanalyzer splits, with the header skipped. Write errors are only logged.
   */
  private static void createIBMCommandsFile(String fileName)
   {
        try
        {
            PrintWriter writer = new PrintWriter(fileName, "UTF-8");
            writer.println("command|description");
            writer.println("info heap ALL |All heaps Information");
            writer.println("info System |System Information");
            writer.println("deadlock|Deadlock Information");
            writer.close();
        }
        catch (Exception fe)
        {

          logger.debug(className,"","","",fe.toString());
        }
   }

    
/**
 * Returns true only if no stdout line matches the failure markers and the exit code is 0. Running
 * under "sh -c" lets commands use redirection and $JAVA_HOME.
 */
private static boolean runCommandOnShell(String cmdWithArgs, boolean isJava) 
  {
    String[] cmonCommand = {"/bin/sh", "-c", cmdWithArgs};
      logger.debug("TakeThreadDumpProcessor", "runCommandOnShell", "", "","" + cmdWithArgs);
    try
    {
      Process process = Runtime.getRuntime().exec(cmonCommand);
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      
      boolean isSuccess = true;
      if (null == resultBuffer)
        resultBuffer = new StringBuffer();
      resultBuffer.setLength(0);  //Reset the length

      // In java mode only a java.io.FileNotFound line means failure, because java tools may print
      // "error" in normal output. Other commands also fail on "Error ", "error " or "Permission
      // denied". Reading stops at the first match.
      if(isJava)
      {
        while ((line = reader.readLine()) != null)
        {
          if(line.contains("java.io.FileNotFound"))
          {
            resultBuffer.append(line);
            logger.debug("TakeThreadDumpProcessor", "runCommandOnShell", "", "", "Error in running command = " + cmdWithArgs);
            isSuccess = false;
            break;
          }
        }
      }
      else
      {
        while ((line = reader.readLine()) != null)
        {
            if (line.contains("Error ") || line.contains("error ") || line.contains("java.io.FileNotFound") || line.contains("Permission denied"))
            {
              resultBuffer.append(line);//Error Message
              logger.debug("TakeThreadDumpProcessor", "runCommandOnShell", "", "", "Error in running command = " + cmdWithArgs);
              isSuccess = false;
              break;
            }
        }
      }
      reader.close();
      int exitValue = -1;
      // The exit code is checked only after stdout has been drained. "exit value N" is added only
      // when no error line was already captured, so the first cause is kept.
      if((exitValue = process.waitFor()) != 0) //wait till process gets completed
      {
        logger.error("Error in executing command : {}. Exit value is {}", cmonCommand, exitValue);
        if(isSuccess)
          resultBuffer.append("exit value " + exitValue);
        isSuccess = false;
      }
      return isSuccess;
    }
    catch(Exception e)
    {
      logger.trace("HeapDumpAnalyzer", "", "", "","Exception = ",e);
      logger.trace("HeapDumpAnalyzer", "runCommandOnShell", "", "", "Exception in running command = " + cmdWithArgs, e);
      return false;
    }
  }



/**
 * In java mode it returns all stdout, one line per "\n", and it does so even when a FileNotFound
 * line stops the reading. In the other mode it returns the text "true" or "false". A launch
 * exception returns "false", which the jdmpview callers then treat as output.
 */
private static String runCommandOnShelloutput(String cmdWithArgs, boolean isJava) 
  {
    String[] cmonCommand = {"/bin/sh", "-c", cmdWithArgs};
      logger.debug("TakeThreadDumpProcessor", "runCommandOnShell", "", "","" + cmdWithArgs);
    try
    {
      Process process = Runtime.getRuntime().exec(cmonCommand);
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      
      boolean isSuccess = true;
      if (null == resultBuffer)
        resultBuffer = new StringBuffer();
      resultBuffer.setLength(0);  //Reset the length

      if(isJava)
      {
        while ((line = reader.readLine()) != null)
        {
          
          resultBuffer.append(line+"\n");
          logger.debug(className,"","","",line);
          if(line.contains("java.io.FileNotFound"))
          {
            resultBuffer.append(line);
            logger.debug("TakeThreadDumpProcessor", "runCommandOnShell", "", "", "Error in running command = " + cmdWithArgs);
            isSuccess = false;
            break;
          }
        }
        logger.debug(className,"","","","i m done");
        reader.close();
        // Waits for the process to end before returning the output. Its exit code is not checked.
        process.waitFor();
        return resultBuffer.toString();
      }
      else
      {
        while ((line = reader.readLine()) != null)
        {
            if (line.contains("Error ") || line.contains("error ") || line.contains("java.io.FileNotFound") || line.contains("Permission denied"))
            {
              resultBuffer.append(line);//Error Message
              logger.debug("TakeThreadDumpProcessor", "runCommandOnShell", "", "", "Error in running command = " + cmdWithArgs);
              isSuccess = false;
              break;
            }
        }
      }
      reader.close();
      return isSuccess+"";
    }
    catch(Exception e)
    {
      logger.trace("HeapDumpAnalyzer", "", "", "","Exception = ",e);
      logger.trace("HeapDumpAnalyzer", "runCommandOnShell", "", "", "Exception in running command = " + cmdWithArgs, e);
      return "false";
    }
  }

  /**
   * Runs MAT in headless mode on path/file to make the suspects, overview and top_components
   * reports. It then unpacks the zips MAT writes beside the dump into SystemOverview, LeakSuspects
   * and TopComponents, in that order, and returns the "../logs/..." path of the report directory.
   */
  private  String runMatAnalyzer(String path, String file, String theme) {
      String outputPath=path+"/SystemOverview";
      File f=new File(outputPath);
      if(f.exists())
      return ".."+path.substring(path.indexOf("/logs/"));
      boolean bolRsltFlag;
      String matJarPath= Config.getWorkPath()+"/thirdparty/mat/plugins/org.eclipse.equinox.launcher_1.5.0.v20180512-1130.jar";    
      
      f=new File(matJarPath);
      // When the MAT launcher jar is missing, the bundled MAT zip is unpacked into thirdparty. An
      // error string is returned if neither is present or the unzip fails.
      if(!f.exists())
      {
        String zipPath= Config.getWorkPath() + "/thirdparty/gui_signed_jars/MemoryAnalyzer-1.8.1.20180910-linux.gtk.x86.zip";
        f=new File(zipPath);
        if(!f.exists())
        {
          return "Error: Unable to load "+ zipPath;
        }
        String unzipCmd = "unzip -d "+Config.getWorkPath() +"/thirdparty "  +zipPath;
        if(!runCommandOnShell(unzipCmd,false))
        {
          return "Error: Unable to extract "+ zipPath;
        }
      }      
      
      
      // The heap and new-generation sizes are read from Config, with the string defaults shown.
      // The dump path is quoted, and the three report ids are the last arguments.
      String matCommand= " -XX:MaxNewSize="+Config.getIntValue("maxNewSizeMat","2g") +
                          " -Xms" + Config.getIntValue("minMatHeap","4g") + 
                          " -Xmx" + Config.getIntValue("maxMatHeap","7g") + 
                          " -XX:-UseGCOverheadLimit" +
                          " -Djava.awt.headless=true -jar " + matJarPath +
                          " -consoleLog -application org.eclipse.mat.api.parse " + shellQuote(path + "/" + file) + 
                          " org.eclipse.mat.api:suspects org.eclipse.mat.api:overview org.eclipse.mat.api:top_components\n";      
      // The shell expands $JAVA_HOME. Java mode means only a FileNotFound line or a non-zero exit
      // makes this fail, and resultBuffer then holds the reason.
      bolRsltFlag = runCommandOnShell("$JAVA_HOME/bin/java" + matCommand,true);
     
      if (!bolRsltFlag)
      {
        if(null != resultBuffer)
          return "Error: Command is Getting Failed due to "+resultBuffer.toString();
        else
          return "Error: Command is Getting Failed";
      }  
      String matFile= file.substring(0, file.lastIndexOf(".hprof"));    
      
      // This is checked again because another request may have unpacked the reports while MAT was
      // running.
      outputPath=path+"/SystemOverview";
      f=new File(outputPath);
      if(f.exists())
        return ".."+path.substring(path.indexOf("/logs/"));
       // Each entry is used as a regex and replaced with nothing in each report's code.js.
       String [] replaceColorCode={"#fff","#eee"};
      // Only a failed SystemOverview unzip ends in an error. LeakSuspects is tried only after it
      // succeeds, and TopComponents only after LeakSuspects. Later failures are just logged, and
      // the path is still returned.
      String unzipCmd = "unzip -d "+ shellQuote(outputPath) + " " + shellQuote(path+"/" + matFile+"_System_Overview.zip");
      if(runCommandOnShell(unzipCmd,false)) {
        if(this.debugLevel>0) logger.info("Successfully  unzip System_Overview");
        try { 
          // modifyFile catches its own IOExceptions and leaves the message in resultBuffer, so
          // this catch only sees unchecked exceptions.
          modifyFile(outputPath+ "/code.js", replaceColorCode,"");
        }catch (Exception e) {
          if(null != resultBuffer){
             return "Error: "+resultBuffer.toString();
           }
        }
        // The report's own stylesheet is deleted and replaced by a link to the dashboard's
        // heap-style.css. The delete must come first, because makeSoftLinks treats a file already
        // at the link path as success.
        runCommandOnShell("rm "+ shellQuote(outputPath+ "/styles.css"), false);
        makeSoftLinks(outputPath+ "/styles.css",Config.getWorkPath() + "/webapps/UnifiedDashboard/assets/css/heap-style.css");
        outputPath=path+"/LeakSuspects";
        unzipCmd = "unzip -d "+ shellQuote(outputPath) + " " + shellQuote(path+"/" + matFile+"_Leak_Suspects.zip");
        if(runCommandOnShell(unzipCmd,false)) { 
          if(this.debugLevel>0) logger.info("Successfully  unzip Leak_Suspects");
          try { 
            modifyFile(outputPath+ "/code.js", replaceColorCode,"");
          }catch (Exception e) {
            if(null != resultBuffer){
             return "Error: "+resultBuffer.toString();
           }
        }
        runCommandOnShell("rm "+ shellQuote(outputPath+ "/styles.css"), false);
        makeSoftLinks(outputPath+ "/styles.css",Config.getWorkPath() + "/webapps/UnifiedDashboard/assets/css/heap-style.css");
        outputPath=path+"/TopComponents";
        unzipCmd = "unzip -d "+ shellQuote(outputPath) + " " + shellQuote(path+"/" + matFile+"_Top_Components.zip");
        if(runCommandOnShell(unzipCmd,false)) { 
                  if(this.debugLevel>0) logger.info("Successfully  unzip Top_Components");
              try { 
            modifyFile(outputPath+ "/code.js", replaceColorCode,"");
        }catch (Exception e) {
        if(null != resultBuffer){
                return "Error: "+resultBuffer.toString();
             }
        }
        runCommandOnShell("rm "+ shellQuote(outputPath+ "/styles.css"), false);
         makeSoftLinks(outputPath+ "/styles.css",Config.getWorkPath() + "/webapps/UnifiedDashboard/assets/css/heap-style.css");
        }
        else {
                  if(this.debugLevel>0) logger.info("command got failed for Top_Components");
        }
        }
        else {
                 if(this.debugLevel>0) logger.info("command got failled for Leak_Suspects"); 
        }
        String returnPath=path.substring(path.indexOf("/logs/"));          
        if(this.debugLevel>0) logger.info("returnPath {} ", returnPath); 
        return ".."+returnPath;                   
      }
      
      else { 
           return "Error: While analysing heap for System_Overview";

      }   
      
      
  }
  
  /**
   * "file" is the dump name without ".gz". Its part before ".hprof" names the output directory, so
   * a name without ".hprof" makes substring throw and the method returns false. Returns true
   * without decompressing when reports for this dump already exist.
   */
  public  boolean decompressGzFile(String pathForFile, String newPath, String file) {
    if(this.debugLevel>0) logger.info("decompressGzFile {} ", pathForFile);  
     String dumpDir=  file.substring(0,file.lastIndexOf(".hprof"));
     boolean bolRsltFlag ;
     String cmd;
     try {
       File f=new File(newPath+"/"+dumpDir+"/SystemOverview/index.html");
      if(f.exists())
      { 
          return true;
      }
       checkAndMakeDirectory(newPath+"/"+dumpDir);
       String destPath=newPath+"/"+dumpDir+"/"+file;
       // gunzip -c writes to stdout, and the shell redirect puts the result at newPath/dir/file
       // while the .gz file stays in place.
       cmd="gunzip -c "+ shellQuote(pathForFile) +" > "+ shellQuote(destPath);
       bolRsltFlag = runCommandOnShell(cmd,false);
       if (!bolRsltFlag)
      {
        return false;
      }
      else 
		  return true;  
    }
    catch(Exception e)
    {
      e.printStackTrace();
      logger.trace("HeapDumpAnalyzer","decompressGzFile","","","Exception in reading file = " + pathForFile, e);
      return false;
    }
    
  }

  /**
   * Creates the directory and any missing parents only when no directory exists at that path. A
   * failed mkdirs is not reported.
   */
  private  void checkAndMakeDirectory(String newPath)
	{
		File logDirPath = new File(newPath);
		if (!logDirPath.isDirectory())
		{
			if(logDirPath.mkdirs())
				if(this.debugLevel>0) logger.info("Directories created successfully newPath {} ",newPath);
			
		}
	}


  /**
   * Makes linkPath a symbolic link to targetPath, after rptUtilsBean.changeFilePerm is applied to
   * the target. Any existing file at linkPath counts as success, wherever it points. Other IO
   * errors return false.
   */
  private static boolean makeSoftLinks(String linkPath,String targetPath ) {
    
     Path link = Paths.get(linkPath);
     Path target = Paths.get(targetPath);
     try {
       rptUtilsBean.changeFilePerm(targetPath, "appuser", "appuser", "775");
        Files.createSymbolicLink(link,target);
        
     } 
     catch (FileAlreadyExistsException e) {
       logger.trace("Exception {} ", e);
       return true;
     }   
       catch (IOException e) {
         logger.trace("Exception {} ", e);      
        return false;
     }

    return true;
  
  }
  /**
   * Reads the whole file, rejoining lines with the system line separator, and applies each
   * oldString as a regex in turn. It then writes the result back over the file. newString is a
   * replaceAll replacement, so "$" and "\" in it are special.
   */
  static void modifyFile( String filePath, String[] oldString, String newString) 
  {
     
    
      File fileToBeModified = new File(filePath);
      
      String oldContent = "";
     
      BufferedReader reader = null;
      
      FileWriter writer = null;
     
      try 
      {
          reader = new BufferedReader(new FileReader(fileToBeModified));
          
          //Reading all the lines of input text file into oldContent
          String line = reader.readLine();
          
          // The content is rebuilt by string concatenation, so every line is copied again on each
          // iteration.
          while (line != null) 
          {
              oldContent = oldContent + line + System.lineSeparator();
              line = reader.readLine();
          }
          
          //Replacing oldString with newString in the oldContent
          String newContent = oldContent; 
          for(String string: oldString)
          {
            newContent = newContent.replaceAll(string, newString);
          }
          //Rewriting the input text file with newContent
          writer = new FileWriter(fileToBeModified);
          
          writer.write(newContent);
          
      } 
      catch (IOException e) 
      {
        // An IO failure, such as a missing file, replaces resultBuffer's contents with the message
        // and is not rethrown. A missing file is never created.
        if(null == resultBuffer)
          resultBuffer = new StringBuffer();
        resultBuffer.setLength(0);
        resultBuffer.append(e.getMessage());
        
      }
      finally 
      {
          try 
          {
              //Closing the resources
              try
              {
                // The nested finally closes the writer even if closing the reader throws. The new
                // content reaches disk only when the writer is closed here.
                if(reader != null)
                  reader.close();
              }
              finally
              {
                if(writer != null)
                  writer.close();
              }
          } 
          catch (IOException e)
          {
            if(null == resultBuffer)
              resultBuffer = new StringBuffer();
            resultBuffer.setLength(0);
            resultBuffer.append(e.getMessage());
            
          }
      }
  }

  /**
   * Links logs/heapDump/fileName under the work path to the backend file and returns that
   * directory on success. source joins filePath and fileName with no separator, so filePath must
   * end with "/".
   */
  public  String copyHeapFileFromBackend(String filePath, String fileName) {
    String source= filePath + fileName;
    
    if(this.debugLevel>0) logger.info("source {} ", source); 
    String target= Config.getWorkPath() + "/logs/heapDump";
    if(this.debugLevel>0) logger.info("target {} ", target); 
    if(!new File(target).isDirectory())
    {      
      new File(target).mkdirs();
      if(this.debugLevel>0) logger.info("Directory created {} ", target); 
    }      
     try { 
       if(makeSoftLinks(target+"/"+fileName,source)) {
         return target;
       } else return ("Error: Not able to get file from " + filePath);
     } catch (Exception e) {
      e.printStackTrace();
      logger.trace("Exception {} ", e);
      return "Error: " + e.getMessage();
     }
    
  }
}
