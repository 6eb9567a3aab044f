// Stand-in for Play services Tasks' task implementation: completes once.
package unnamed;

import java.util.concurrent.CancellationException;

/** The GmsTask implementation: completes once, with a result, an exception or a cancel. */
public final class EventImpl<T> extends GmsTask<T> {
  public boolean complete;
  public boolean canceled;
  public T result;
  public Exception exception;

  private synchronized void finish() {
    if (complete) {
      throw new IllegalStateException("Task is already complete");
    }
    complete = true;
  }

  /**
   * No completion listeners run here, unlike Play services' task, which calls them once the result
   * is set.
   */
  public void setResult(T value) {
    finish();
    result = value;
  }

  public void setException(Exception e) {
    finish();
    exception = e;
  }

  public void setCanceled() {
    finish();
    canceled = true;
  }

  @Override
  public synchronized T getPayload() {
    if (!complete) {
      throw new IllegalStateException("Task is not yet complete");
    }
    if (canceled) {
      throw new CancellationException("Task is already canceled.");
    }
    if (exception != null) {
      throw new WrappedRuntimeException(exception);
    }
    return result;
  }
}
