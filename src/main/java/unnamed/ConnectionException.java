package unnamed;

/** A call that the current connection of an API client cannot serve. */
public class ConnectionException extends RuntimeException {
  public ConnectionException() {}
}
