// Stand-in for Play services' connection exception: a call the current API client cannot serve.
package unnamed;

/** A call that the current connection of an API client cannot serve. */
public class ConnectionException extends RuntimeException {
  public ConnectionException() {}
}
