/*
 * Stand-in for the application agent's memory and mutex-lock profilers, started by the collector
 * stand-in for MemoryProfillingRequest and lock_profile_session_request. A session is a flight
 * recording of the instance's JVM (jcmd JFR.start, then JFR.stop after the message's duration in
 * seconds), with a class histogram (nsi_memory_leakage_int) at its start and end for a memory
 * session. At its end the recording is read with jdk.jfr.consumer.RecordingFile, its file removed, and the session files
 * that readSessionResponse reads are written under <work>/logs/TR<TestRun>/<PartitionIdx>/server_logs/
 * memory_profiler|mutex_profiler/<tier>/<server>/<instance>/:
 * - memory: MemoryProfiling_01_<name>.json (URL-encoded, as the reader decodes it) from the
 *   jdk.ObjectAllocationSample and jdk.GCHeapSummary events, MemoryProfiling_02_<name>.properties
 *   (stack trace id = frames) and MemoryProfiling_03_<name>.json (the classes whose instance count grew
 *   between the histograms);
 * - mutex: MutexProfiling_01_<name>.json from the jdk.JavaMonitorEnter and jdk.JavaMonitorWait events
 *   and MutexProfiling_02_<name>.properties (stack trace hash = frames).
 * Times are in ms, sizes in bytes; the limits are the request body's.
 */
package pac1.Bean.NDCMessage;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordingFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

import com.google.gson.Gson;

import pac1.Bean.Config;

class ProfilingSession implements Runnable {

  private static final Logger logger = LogManager.getLogger(ProfilingSession.class);
  private static final Pattern HISTOGRAM_ROW = Pattern.compile("^\\s*\\d+:\\s+(\\d+)\\s+(\\d+)\\s+(\\S+)");

  private final String pid;
  private final boolean memory;
  private final JSONObject body;
  private final String name;
  private final File folder;
  private final long startTime = System.currentTimeMillis();

  ProfilingSession(String pid, NDCMessageParameters params, JSONObject body) {
    this.pid = pid;
    this.memory = params.getNdMsgName().equals("MemoryProfillingRequest");
    this.body = body;
    this.name = (String) body.get("name");
    this.folder = new File(Config.getWorkPath() + "/logs/TR" + params.getCustomHeaderList().get("TestRun") + "/" + params.getCustomHeaderList().get("PartitionIdx")
        + "/server_logs/" + (memory ? "memory_profiler/" : "mutex_profiler/") + params.getTierName() + "/" + params.getServerName() + "/" + params.getInstanceName());
  }

  /** The limit of the request body, or no limit when the body has none. */
  private int limit(String key) {
    return body.get(key) == null ? Integer.MAX_VALUE : ((Number) body.get(key)).intValue();
  }

  public void run() {
    File recording = new File(System.getProperty("java.io.tmpdir"), name + ".jfr");
    try {
      String[] started = NDCConnectionMessage.run("jcmd " + pid + " JFR.start name='" + name + "'"
          + (memory ? "" : " jdk.JavaMonitorEnter#threshold=0ms jdk.JavaMonitorWait#threshold=0ms"), 60000);
      if (started[0] != null)
        throw new IllegalStateException(started[0]);
      Map<String, long[]> before = memory ? histogram() : null;
      Thread.sleep(((Number) body.get("duration")).longValue() * 1000);
      Map<String, long[]> after = memory ? histogram() : null;
      String[] stopped = NDCConnectionMessage.run("jcmd " + pid + " JFR.stop name='" + name + "' filename='" + recording + "'", 60000);
      if (stopped[0] != null)
        throw new IllegalStateException(stopped[0]);
      List<RecordedEvent> events = RecordingFile.readAllEvents(recording.toPath());
      folder.mkdirs();
      if (memory)
        writeMemory(events, before, after);
      else
        writeMutex(events);
    } catch (Exception e) {
      logger.error("Profiling session {} of pid {} failed: {}", name, pid, e.getMessage());
    } finally {
      recording.delete();
    }
  }

  /** Class name to {instances, bytes}, from the agent's class histogram command. */
  private Map<String, long[]> histogram() {
    Map<String, long[]> classes = new HashMap<>();
    for (String line : NDCConnectionMessage.run("nsi_memory_leakage_int -p " + pid + " -w 60", 60000)[1].split("\n")) {
      Matcher row = HISTOGRAM_ROW.matcher(line);
      if (row.find())
        classes.put(row.group(3), new long[] {Long.parseLong(row.group(1)), Long.parseLong(row.group(2))});
    }
    return classes;
  }

  /** The event's stack trace, at most depth frames, top first. */
  private static List<String> frames(RecordedEvent event, int depth) {
    List<String> frames = new ArrayList<>();
    if (event.getStackTrace() != null)
      for (RecordedFrame frame : event.getStackTrace().getFrames())
        if (frames.size() < depth)
          frames.add(frame.getMethod().getType().getName() + "." + frame.getMethod().getName() + "(line:" + frame.getLineNumber() + ")");
    return frames;
  }

  /** Adds one sample of the given bytes to the {count, bytes} of the key. */
  private static <K> void add(Map<K, long[]> figures, K key, long bytes) {
    long[] sum = figures.computeIfAbsent(key, k -> new long[2]);
    sum[0]++;
    sum[1] += bytes;
  }

  private static <K> List<Map.Entry<K, long[]>> top(Map<K, long[]> figures, int index, int limit) {
    return figures.entrySet().stream().sorted(Comparator.comparingLong((Map.Entry<K, long[]> e) -> -e.getValue()[index]))
        .limit(limit).collect(Collectors.toList());
  }

  private static Map<String, Long> countAndSize(long[] figures) {
    Map<String, Long> map = new LinkedHashMap<>();
    map.put("count", figures[0]);
    map.put("size", figures[1]);
    return map;
  }

  private void write(String fileName, String text) throws Exception {
    Files.writeString(new File(folder, fileName).toPath(), text);
  }

  private void writeProperties(String fileName, Properties properties) throws Exception {
    try (Writer writer = new FileWriter(new File(folder, fileName))) {
      properties.store(writer, name);
    }
  }

  private void writeMemory(List<RecordedEvent> events, Map<String, long[]> before, Map<String, long[]> after) throws Exception {
    Map<String, long[]> classes = new HashMap<>();
    Map<List<String>, long[]> traces = new HashMap<>();
    List<RecordedEvent> heap = new ArrayList<>();
    for (RecordedEvent event : events) {
      if (event.getEventType().getName().equals("jdk.GCHeapSummary") && "Before GC".equals(event.getString("when")))
        heap.add(event);
      if (!event.getEventType().getName().equals("jdk.ObjectAllocationSample"))
        continue;
      add(classes, event.getClass("objectClass").getName(), event.getLong("weight"));
      List<String> frames = frames(event, limit("stackTraceDepth"));
      if (!frames.isEmpty())
        add(traces, frames, event.getLong("weight"));
    }
    heap.sort(Comparator.comparing(RecordedEvent::getStartTime));
    Map<String, Object> profile = new LinkedHashMap<>();
    profile.put("name", name);
    profile.put("id", startTime);
    profile.put("duration", body.get("duration"));
    profile.put("startTime", startTime);
    if (!heap.isEmpty()) {
      RecordedEvent first = heap.get(0), last = heap.get(heap.size() - 1);
      profile.put("heapMaxSize", first.getLong("heapSpace.reservedSize"));
      profile.put("usedHeapBefore", first.getLong("heapUsed"));
      profile.put("usedHeapAfter", last.getLong("heapUsed"));
      profile.put("freeHeapBefore", first.getLong("heapSpace.committedSize") - first.getLong("heapUsed"));
      profile.put("freeHeapAfter", last.getLong("heapSpace.committedSize") - last.getLong("heapUsed"));
    }
    profile.put("memoryProfilerType", body.get("memoryProfilerType"));
    Map<String, Long> allClasses = new LinkedHashMap<>();
    Map<String, Object> topNClasses = new LinkedHashMap<>();
    for (Map.Entry<String, long[]> entry : top(classes, 1, Integer.MAX_VALUE)) {
      allClasses.put(entry.getKey(), entry.getValue()[0]);
      if (topNClasses.size() < limit("topNClassToInstrument"))
        topNClasses.put(entry.getKey(), countAndSize(entry.getValue()));
    }
    profile.put("allClasses", allClasses);
    profile.put("topNClasses", topNClasses);
    Map<String, List<String>> stackTraceElemetMap = new LinkedHashMap<>();
    Map<String, Object> stackTraceSizeCountMap = new LinkedHashMap<>();
    Properties properties = new Properties();
    for (Map.Entry<List<String>, long[]> entry : top(traces, 1, limit("maxStackTraceCount"))) {
      String id = String.valueOf(stackTraceElemetMap.size() + 1);
      stackTraceElemetMap.put(id, entry.getKey());
      stackTraceSizeCountMap.put(id, countAndSize(entry.getValue()));
      properties.put(id, String.join("\n", entry.getKey()));
    }
    profile.put("stackTraceElemetMap", stackTraceElemetMap);
    profile.put("stackTraceSizeCountMap", stackTraceSizeCountMap);
    write("MemoryProfiling_01_" + name + ".json", URLEncoder.encode(new Gson().toJson(profile), StandardCharsets.UTF_8));
    writeProperties("MemoryProfiling_02_" + name + ".properties", properties);

    Map<String, long[]> grown = new HashMap<>();
    for (Map.Entry<String, long[]> entry : after.entrySet()) {
      long[] start = before.getOrDefault(entry.getKey(), new long[2]);
      if (entry.getValue()[0] > start[0])
        grown.put(entry.getKey(), new long[] {start[0], entry.getValue()[0], entry.getValue()[0] - start[0], entry.getValue()[1]});
    }
    Map<String, Object> leaks = new LinkedHashMap<>();
    for (Map.Entry<String, long[]> entry : top(grown, 2, limit("topNClassToInstrument"))) {
      Map<String, Long> growth = new LinkedHashMap<>();
      growth.put("instancesBefore", entry.getValue()[0]);
      growth.put("instancesAfter", entry.getValue()[1]);
      growth.put("growth", entry.getValue()[2]);
      growth.put("size", entry.getValue()[3]);
      leaks.put(entry.getKey(), growth);
    }
    Map<String, Object> leaksFile = new LinkedHashMap<>();
    leaksFile.put("sessionname", name);
    leaksFile.put("sessionid", String.valueOf(startTime));
    leaksFile.put("topNMemoryleakClass", leaks);
    write("MemoryProfiling_03_" + name + ".json", new Gson().toJson(leaksFile));
  }

  /** The figures of a monitor, or of a thread on a monitor, as LockMapDto names them; times in ns until written. */
  private static class Lock {
    String id;
    String name;
    long count;
    long totalBlockTime;
    long totalWaitTime;
    Map<String, Lock> threadbean;
    Map<String, Map<String, String>> stacktracebean;

    Lock(String id, String name) {
      this.id = id;
      this.name = name;
    }

    void add(RecordedEvent event, boolean enter) {
      count++;
      if (enter)
        totalBlockTime += event.getDuration().toNanos();
      else
        totalWaitTime += event.getDuration().toNanos();
    }

    Lock inMillis() {
      totalBlockTime /= 1000000;
      totalWaitTime /= 1000000;
      if (threadbean != null)
        threadbean.values().forEach(Lock::inMillis);
      return this;
    }
  }

  private static class Blocking {
    String name;
    long blockingCount;
    long blockCount;
    long totalBlockingTime;

    Blocking(String name) {
      this.name = name;
    }
  }

  private void writeMutex(List<RecordedEvent> events) throws Exception {
    Map<String, Lock> locks = new HashMap<>();
    Map<String, String> stacktracemap = new LinkedHashMap<>();
    Map<String, Blocking> blockingThreads = new LinkedHashMap<>();
    for (RecordedEvent event : events) {
      boolean enter = event.getEventType().getName().equals("jdk.JavaMonitorEnter");
      if (!enter && !event.getEventType().getName().equals("jdk.JavaMonitorWait"))
        continue;
      String monitorClass = event.getClass("monitorClass").getName();
      String key = monitorClass + "@" + Long.toHexString(event.getLong("address"));
      String threadName = event.getThread("eventThread").getJavaName();
      Lock lock = locks.computeIfAbsent(key, k -> new Lock(k, monitorClass));
      lock.add(event, enter);
      if (enter && event.getThread("previousOwner") != null) {
        Blocking owner = blockingThreads.computeIfAbsent(event.getThread("previousOwner").getJavaName(), Blocking::new);
        owner.blockingCount++;
        owner.totalBlockingTime += event.getDuration().toNanos();
      }
      if (lock.threadbean == null)
        lock.threadbean = new LinkedHashMap<>();
      if (lock.threadbean.size() >= limit("maxthreadcount") && !lock.threadbean.containsKey(threadName))
        continue;
      Lock thread = lock.threadbean.computeIfAbsent(threadName, k -> new Lock(k, k));
      thread.add(event, enter);
      String stack = String.join("\n", frames(event, Integer.MAX_VALUE));
      String hash = String.valueOf(stack.hashCode());
      if (!stack.isEmpty() && (stacktracemap.containsKey(hash) || stacktracemap.size() < limit("maxstacktracecount"))) {
        stacktracemap.put(hash, stack);
        if (thread.stacktracebean == null)
          thread.stacktracebean = new LinkedHashMap<>();
        Map<String, String> bean = thread.stacktracebean.computeIfAbsent(hash, k -> new LinkedHashMap<>());
        bean.put("hashcode", hash);
        bean.put("count", String.valueOf(Long.parseLong(bean.getOrDefault("count", "0")) + 1));
      }
    }
    Map<String, Lock> lockmap = new LinkedHashMap<>();
    locks.values().stream().sorted(Comparator.comparingLong((Lock lock) -> -(lock.totalBlockTime + lock.totalWaitTime)))
        .limit(limit("topNmutexlocks")).forEach(lock -> lockmap.put(lock.id, lock.inMillis()));
    for (Blocking owner : blockingThreads.values()) {
      owner.totalBlockingTime /= 1000000;
      for (Lock lock : locks.values())
        if (lock.threadbean.containsKey(owner.name))
          owner.blockCount += lock.threadbean.get(owner.name).count;
    }
    Map<String, Object> file = new LinkedHashMap<>();
    file.put("sessionname", name);
    file.put("sessionid", startTime);
    file.put("lockmap", lockmap);
    file.put("stacktracemap", stacktracemap);
    file.put("blockingThreads", blockingThreads);
    write("MutexProfiling_01_" + name + ".json", new Gson().toJson(file));
    Properties properties = new Properties();
    properties.putAll(stacktracemap);
    writeProperties("MutexProfiling_02_" + name + ".properties", properties);
  }
}
