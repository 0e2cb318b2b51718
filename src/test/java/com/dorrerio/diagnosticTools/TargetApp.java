/*
 * A target JVM whose command-line options pick which threads start and what the endless main loop
 * allocates; all state is static and lives until the process is stopped.
 */
package com.dorrerio.diagnosticTools;

import java.util.ArrayList;
import java.util.List;

/**
 * A small JVM for the tests to take diagnostics of. Argument "deadlock" makes two threads
 * deadlock on two locks; "grow" keeps allocating byte arrays; "churn" allocates arrays it drops;
 * "contend" makes two threads take turns to hold one lock.
 */
public class TargetApp {

  static final Object lockA = new Object();
  static final Object lockB = new Object();
  /**
   * Capped at 2000 arrays of 1024 bytes, about 2 MB kept in all.
   */
  static final List<byte[]> kept = new ArrayList<>();
  /**
   * Each new array replaces the previous one, which then becomes garbage.
   */
  static byte[] dropped;

  public static void main(String[] args) throws Exception {
    List<String> options = List.of(args);
    if (options.contains("deadlock")) {
      new Thread(() -> lock(lockA, lockB), "deadlock-1").start();
      new Thread(() -> lock(lockB, lockA), "deadlock-2").start();
    }
    if (options.contains("contend"))
      for (int i = 1; i <= 2; i++)
        new Thread(() -> { while (true) hold(lockA); }, "contender-" + i).start();
    while (true) {
      if (options.contains("grow") && kept.size() < 2000)
        kept.add(new byte[1024]);
      if (options.contains("churn"))
        dropped = new byte[64 * 1024];
      // At one round per 10 ms, "grow" reaches its cap after about 20 s, and "churn" drops roughly
      // 6.4 MB a second.
      Thread.sleep(10);
    }
  }

  private static void hold(Object lock) {
    synchronized (lock) {
      try {
        // After 20 ms the contender releases the lock and at once asks for it again, so the two
        // threads keep taking turns and waiting.
        Thread.sleep(20);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  private static void lock(Object first, Object second) {
    synchronized (first) {
      try {
        // The 300 ms pause lets each thread hold its first lock by the time it reaches for its
        // second.
        Thread.sleep(300);
      } catch (InterruptedException e) {
        return;
      }
      synchronized (second) {
        System.out.println("never");
      }
    }
  }
}
