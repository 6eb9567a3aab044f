// Stand-in for firebase-iid's MessengerIpcClient.
package unnamed;

import android.os.Bundle;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/** IPC client side: runs work on its executor and matches replies to the requests waiting for them. */
public class TaskScheduler {
  public final ScheduledExecutorService executor;
  /** Requests waiting for a reply, by the key the reply carries in its data. */
  public final Map<String, Subscription<Bundle>> pending = new HashMap<>();

  public TaskScheduler(ScheduledExecutorService executor) {
    this.executor = executor;
  }

  /** A request finished: forget it and stop its timeout. */
  public void finishTask(String key, ScheduledFuture future) {
    synchronized (pending) {
      pending.remove(key);
    }
    future.cancel(false);
  }

  /** A reply arrived: completes the request named by the "key" in its data. */
  public void onMessage(Message message) {
    Bundle data = message.getData();
    Subscription<Bundle> request;
    synchronized (pending) {
      request = pending.remove(data.getString("key"));
    }
    if (request != null) {
      request.complete(data);
    }
  }
}
