// Stand-in for Firebase datatransport's BackendResponse value (obfuscated name).
package unnamed;

/** The backend response value: status and milliseconds to wait before the next request. */
public final class sy extends xy {
  public final xy.a a;
  public final long b;

  public sy(xy.a status, long nextRequestWaitMillis) {
    this.a = status;
    this.b = nextRequestWaitMillis;
  }
}
