/*
 * Holds one claimed value with its source string and runs a body with them at most once. The first
 * non-null claim wins, and later claims return false. runOnce does nothing until a claim exists.
 */
package com.pelrotia.engine;

final class DispatchOnce<T> {
  public interface Body<T> {
    void run(T value, String source);
  }

  private final Object lock = new Object();
  private T value;
  private String source;
  private boolean ran;

  public DispatchOnce() {}

  public boolean claim(T value, String source) {
    if (value == null) {
      throw new IllegalArgumentException("claim needs a value");
    }
    synchronized (lock) {
      if (this.value != null) return false;
      this.value = value;
      this.source = source;
      return true;
    }
  }

  public boolean isClaimed() {
    synchronized (lock) {
      return value != null;
    }
  }

  public boolean hasRun() {
    synchronized (lock) {
      return ran;
    }
  }

  public T value() {
    synchronized (lock) {
      return value;
    }
  }

  public String source() {
    synchronized (lock) {
      return source;
    }
  }

  public boolean runOnce(Body<T> body) {
    T v;
    String s;
    synchronized (lock) {
      if (value == null || ran) return false;
      ran = true;
      v = value;
      s = source;
    }
    // The body runs outside the lock, and ran is already true, so a body that throws is never
    // retried.
    body.run(v, s);
    return true;
  }
}
