// Stand-in for a part of Play services' IPC client: runs requests one at a time.
package unnamed;

/** Runs requests one at a time. */
public class RequestHandler {
  public synchronized Object process(TaskRequest request) {
    return request.run();
  }

  public static Object handle(RequestHandler owner, TaskRequest request) {
    return owner.process(request);
  }
}
