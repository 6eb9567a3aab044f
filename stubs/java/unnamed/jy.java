// Stand-in for Firebase datatransport's TransportContext (obfuscated name).
package unnamed;

/** Transport context of datatransport (obfuscated name): the backend and the priority of the events. */
public final class jy {
  public final String backendName;
  /**
   * The priority is a plain int here, whereas datatransport's TransportContext holds a Priority
   * enum and extras bytes.
   */
  public final int priority;

  public jy(String backendName, int priority) {
    this.backendName = backendName;
    this.priority = priority;
  }
}
