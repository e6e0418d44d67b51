package com.ixvetro.crypto;

/** An entropy source that counts how often a spinning thread gets to run
 * while the calling thread sleeps. The timing results are jittery, and
 * this class uses that jitter as its output.
 */

public class TimingEntropySource extends EntropySource implements Runnable {
  /**
   * Written only by the spinning thread and read after join, which makes its final value visible.
   */
  private int counter;
  private int sleepTime;
  /**
   * volatile so the spinner sees the stop set by the caller and its loop ends.
   */
  private volatile boolean stopped;

  /** Instantiates with default sleepTime of 100ms
   */
  public TimingEntropySource() {
    this(100);
  }
  /** Instantiates with the given sleep time
   * @param sleepTime the time the calling thread sleeps per byte
   */
  public TimingEntropySource(int sleepTime) {
    setSleepTime(sleepTime);
  }
  /** Sets the time the main thread sleeps while the counting
   * thread runs.
   * @param sleepTime the delay in milliseconds
   * @exception IllegalArgumentException if sleepTime < 1
   */
  public synchronized void setSleepTime(int sleepTime) {
    if (sleepTime < 1) {
      throw new IllegalArgumentException("sleepTime=" + sleepTime);
    }
    this.sleepTime = sleepTime;
  }
  public synchronized byte nextByte() {
    int input = countSpins();
    // Keeps the low 8 bits: 300 spins give 44.
    byte output = (byte)(input % 256);
    return output;
  }
  private synchronized int countSpins() {
    Thread jimmy = new Thread(this);
    stopped = false;
    counter = 0;
    jimmy.start();
    try {
      Thread.sleep(sleepTime);
    } catch (InterruptedException e) {
      // ignore
    }
    stopped = true;
    // Rejoins after each interrupt, so counter is read only once the spinner has ended.
    do {
      try {
	jimmy.join();
      } catch (InterruptedException e) {}
    } while (jimmy.isAlive());
    return counter;
  }
  public void run() {
    while (!stopped) {
      counter++;
      Thread.yield();
    }
  }
  public String toString() {
    return "{ sleepTime = " + sleepTime + " }";
  }
}
