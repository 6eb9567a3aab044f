package unnamed;

/** One request for a RequestHandler; returns the request's result. */
public interface TaskRequest {
  Object run();
}
