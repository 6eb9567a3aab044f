// Stand-in for Play services Tasks' Task.
package unnamed;

/** A result that is set later, as a Play-services Task. */
public abstract class GmsTask<T> {
  /** The result; throws when the task failed, was canceled or is not complete. */
  public abstract T getPayload();

  public static <T> GmsTask<T> fromResult(T result) {
    EventImpl<T> task = new EventImpl<>();
    task.setResult(result);
    return task;
  }
}
