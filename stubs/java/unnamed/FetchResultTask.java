// Stand-in for Play-services measurement's fetch result runnable.
package unnamed;

import java.util.List;
import java.util.Map;

/** Gives a fetch result to the fetch's callback. */
public final class FetchResultTask implements Runnable {
  public final HttpFetchTask task;
  public final int status;
  public final Exception error;
  public final byte[] body;
  public final Map<String, List<String>> headers;

  public FetchResultTask(HttpFetchTask task, int status, Exception error, byte[] body, Map<String, List<String>> headers) {
    this.task = task;
    this.status = status;
    this.error = error;
    this.body = body;
    this.headers = headers;
  }

  @Override
  public void run() {
    task.callback.onFetched(task.name, status, error, body, headers);
  }
}
