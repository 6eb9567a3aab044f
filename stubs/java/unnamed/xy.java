// Stand-in for Firebase datatransport's BackendResponse (obfuscated name).
package unnamed;

/** Backend response of datatransport (obfuscated name). */
public abstract class xy {
  /** Status of the response. */
  public enum a {
    OK,
    TRANSIENT_ERROR,
    FATAL_ERROR,
    INVALID_PAYLOAD
  }
}
