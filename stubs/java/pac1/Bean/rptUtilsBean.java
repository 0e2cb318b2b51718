/*
 * Stand-in for the product's report utilities: file lines, 3-decimal rounding, literal replace and
 * a best-effort chmod. None of them throws.
 */
package pac1.Bean;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

public class rptUtilsBean {

  public static Vector<String> readFileInVector(String fileName) {
    try {
      return new Vector<String>(Files.readAllLines(new File(fileName).toPath()));
    } catch (Exception e) {
      return new Vector<String>();
    }
  }

  public static double convNumberTo3DigitDecimal(double value) {
    return Math.round(value * 1000) / 1000.0;
  }

  public static String replace(String text, String target, String replacement) {
    return text == null ? null : text.replace(target, replacement);
  }

  /** Sets the permissions (owner and group are left as they are on this machine). */
  public static boolean changeFilePerm(String path, String user, String group, String perm) {
    return ChangePermissionOfFile(path, perm);
  }

  public static boolean ChangePermissionOfFile(String path, String perm) {
    try {
      return new ProcessBuilder("chmod", perm, path).start().waitFor() == 0;
    } catch (Exception e) {
      return false;
    }
  }
}
