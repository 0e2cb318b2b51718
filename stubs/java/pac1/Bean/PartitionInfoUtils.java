/*
 * Stand-in for the product's partition lookup: the current partition of a test run is the newest
 * yyyyMMddHHmmss folder under <work>/logs/TR<tr>, made when there is none.
 */
package pac1.Bean;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PartitionInfoUtils {

  public synchronized String getCurrentPartitionNameByTestRunNumber(int tr) {
    File dir = new File(Config.getWorkPath() + "/logs/TR" + tr);
    String newest = null;
    String[] names = dir.list();
    if (names != null)
      for (String name : names)
        if (name.matches("\\d{14}") && (newest == null || name.compareTo(newest) > 0))
          newest = name;
    if (newest == null) {
      newest = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
      new File(dir, newest).mkdirs();
    }
    return newest;
  }
}
