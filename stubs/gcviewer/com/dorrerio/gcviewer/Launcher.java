/*
 * Stand-in for the GCViewer 1.37-SNAPSHOT build that the GC analysis runs, which no registry serves.
 * The build compiles it into <work>/thirdparty/gui_signed_jars/gcviewer-1.37-SNAPSHOT.jar, whose
 * manifest puts the served GCViewer 1.36 (gcviewer-1.36.jar beside it) on the class path, and it
 * hands the work to 1.36. Run as "<gc log> <export file> -t <type>", it first prints on standard
 * output, and prints nothing else there, one line per concurrent phase of the log:
 * "<phase name>: <count> <avg> <sum> <min> <max>" (seconds), for example
 * "CMS-concurrent-mark: 4 0.5 2.0 0.1 0.9". It then runs GCViewer's command-line export with the
 * same arguments.
 */
package com.dorrerio.gcviewer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import com.tagtraum.perf.gcviewer.GCViewer;
import com.tagtraum.perf.gcviewer.imp.DataReaderFacade;
import com.tagtraum.perf.gcviewer.math.DoubleData;
import com.tagtraum.perf.gcviewer.model.GcResourceFile;

public class Launcher {

  public static void main(String[] args) throws Exception {
    // Two or more arguments are GCViewer's command-line mode; fewer start its window.
    if (args.length > 1) {
      try {
        Map<String, DoubleData> phases = new DataReaderFacade().loadModel(new GcResourceFile(args[0]))
            .getConcurrentEventPauses();
        for (Map.Entry<String, DoubleData> phase : phases.entrySet()) {
          DoubleData data = phase.getValue();
          System.out.println(phase.getKey() + ": " + data.getN() + " " + plain(data.average()) + " "
              + plain(data.getSum()) + " " + plain(data.getMin()) + " " + plain(data.getMax()));
        }
      } catch (Exception e) {
        // An unreadable log gives no phase lines; the export below reports it as before.
        e.printStackTrace();
      }
      System.out.flush();
    }
    // Exits the JVM on a failed export, so the lines above are out before.
    GCViewer.main(args);
  }

  /**
   * Seconds to 7 decimals, the finest a GC log writes, without an exponent: the reader keeps the
   * times as text and shows min and max as they are written.
   */
  private static String plain(double value) {
    return BigDecimal.valueOf(value).setScale(7, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
  }
}
