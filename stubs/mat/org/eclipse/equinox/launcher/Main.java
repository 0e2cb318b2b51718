/*
 * Stand-in for the Eclipse Memory Analyzer (MAT) launcher jar, which no registry serves. The build
 * compiles it into <work>/thirdparty/mat/plugins/org.eclipse.equinox.launcher_1.5.0.v20180512-1130.jar.
 * Run as "-application org.eclipse.mat.api.parse <dump> <report ids>", it reads the HPROF dump and
 * writes next to it one zip per report (<name>_System_Overview.zip, <name>_Leak_Suspects.zip,
 * <name>_Top_Components.zip), each holding index.html (the facts read from the dump: file name,
 * size, HPROF header and time stamp), code.js and styles.css.
 */
package org.eclipse.equinox.launcher;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Main {

  public static void main(String[] args) throws Exception {
    String application = null;
    String dump = null;
    List<String> reports = new ArrayList<>();
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-application") && i + 1 < args.length)
        application = args[++i];
      else if (args[i].startsWith("-"))
        continue;
      else if (dump == null)
        dump = args[i];
      else
        reports.add(args[i]);
    }
    if (!"org.eclipse.mat.api.parse".equals(application) || dump == null) {
      System.out.println("Error: usage -application org.eclipse.mat.api.parse <dump> <report ids>");
      System.exit(1);
    }
    File file = new File(dump);
    if (!file.isFile()) {
      System.out.println(new FileNotFoundException(dump + " (No such file or directory)"));
      System.exit(1);
    }

    String header;
    int idSize;
    long timestamp;
    // MAT's parse application reads the whole heap dump, writes its index files next to it and
    // analyses the heap. This stub reads only the HPROF header, identifier size and time stamp,
    // and writes no index files.
    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
      StringBuilder sb = new StringBuilder();
      for (int c = in.read(); c > 0 && sb.length() < 64; c = in.read())
        sb.append((char) c);
      header = sb.toString();
      if (!header.startsWith("JAVA PROFILE")) {
        System.out.println("Error: " + dump + " is not an HPROF heap dump");
        System.exit(1);
      }
      idSize = in.readInt();
      timestamp = in.readLong();
    }
    System.out.println("Parsing " + dump + ": " + header + ", identifier size " + idSize);

    String name = file.getName().replaceAll("\\.hprof$", "");
    for (String report : reports) {
      String title = report.endsWith(":suspects") ? "Leak Suspects"
          : report.endsWith(":overview") ? "System Overview"
          : report.endsWith(":top_components") ? "Top Components" : null;
      if (title == null) {
        System.out.println("Error: unknown report " + report);
        continue;
      }
      // MAT's report zips hold the real analysis of the heap. Here each report's index.html holds
      // only the file facts and header fields read above, and title is the only thing that varies
      // between reports.
      String html = "<html><head><title>" + title + "</title><link rel=\"stylesheet\" href=\"styles.css\">"
          + "<script src=\"code.js\"></script></head><body><h1>" + title + "</h1><table>"
          + "<tr><td>File</td><td>" + file.getName() + "</td></tr>"
          + "<tr><td>Size</td><td>" + file.length() + " bytes</td></tr>"
          + "<tr><td>Format</td><td>" + header + "</td></tr>"
          + "<tr><td>Identifier size</td><td>" + idSize + " bytes</td></tr>"
          + "<tr><td>Date taken</td><td>" + new Date(timestamp) + "</td></tr>"
          + "</table></body></html>\n";
      String js = "function stripe(table) { for (var i = 0; i < table.rows.length; i++) "
          + "table.rows[i].style.background = i % 2 ? \"#eee\" : \"#fff\"; }\n";
      String css = "body { font-family: sans-serif; } td { padding: 2px 8px; }\n";
      File zip = new File(file.getAbsoluteFile().getParentFile(), name + "_" + title.replace(' ', '_') + ".zip");
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
        for (String[] entry : new String[][] {{"index.html", html}, {"code.js", js}, {"styles.css", css}}) {
          out.putNextEntry(new ZipEntry(entry[0]));
          out.write(entry[1].getBytes(StandardCharsets.UTF_8));
          out.closeEntry();
        }
      }
      System.out.println("Report " + report + " written to " + zip);
    }
  }
}
