/*
 * Stand-in for the product's configuration bean: the work directory and the numeric settings,
 * read from system properties (or the NS_WDIR environment variable for the work directory).
 */
package pac1.Bean;

public class Config {

  public static String getWorkPath() {
    String path = System.getProperty("NS_WDIR", System.getenv("NS_WDIR"));
    return path != null ? path : System.getProperty("user.dir");
  }

  public static String getIntValue(String key, String defaultValue) {
    return System.getProperty(key, defaultValue);
  }
}
