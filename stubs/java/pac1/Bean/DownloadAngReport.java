/*
 * Stand-in for the product's report download: writes the posted report data to a new file under
 * <work>/webapps/logs/reports and returns the file's name.
 */
package pac1.Bean;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DownloadAngReport {

  public static String downloadForAngularReport(String data) throws Exception {
    File dir = new File(Config.getWorkPath() + "/webapps/logs/reports");
    dir.mkdirs();
    File file = File.createTempFile("report_", ".txt", dir);
    Files.write(file.toPath(), (data == null ? "" : data).getBytes(StandardCharsets.UTF_8));
    return file.getName();
  }
}
