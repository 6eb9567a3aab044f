// Stand-in for firebase-iid's MessengerIpcClient request exception.
package unnamed;

/** Why an IPC request failed: a code (0 generic, 1 unsupported, 2 connection, 3 timeout, 4 bad reply) and a text. */
public final class RequestFailure extends Exception {
  public final int code;

  public RequestFailure(int code, String message) {
    super(message);
    this.code = code;
  }
}
