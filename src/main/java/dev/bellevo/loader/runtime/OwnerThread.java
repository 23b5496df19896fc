/*
 * Remembers the thread that created it and throws IllegalStateException when check is called from
 * any other thread.
 */
package dev.bellevo.loader.runtime;

/** Confines lifecycle calls to the thread that created this instance. */
final class OwnerThread {
  private final Thread owner = Thread.currentThread();

  void check() {
    if (Thread.currentThread() != owner) {
      throw new IllegalStateException("Module lifecycle must run on the owner thread");
    }
  }
}
