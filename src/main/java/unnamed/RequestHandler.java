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
