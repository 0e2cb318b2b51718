/*
 * Stand-in for the dashboard's configuration file: keyword values are system properties.
 */
package pac1.Bean;

public class DashboardConfigProperties {

  public static String getKeyWordValue(String keyword, String defaultValue) {
    return System.getProperty(keyword, defaultValue);
  }
}
