// Stand-in for Firebase datatransport's SynchronizationGuard (obfuscated name).
package unnamed;

/** Synchronization guard of datatransport (obfuscated name): runs a critical section under its lock. */
public interface b10 {
  Object a(a section);

  /** A critical section; returns its result. */
  interface a {
    Object a();
  }
}
