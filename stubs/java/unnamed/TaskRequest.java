// Stand-in for a part of Play services' IPC client: one request and its result.
package unnamed;

/** One request for a RequestHandler; returns the request's result. */
public interface TaskRequest {
  Object run();
}
