// Stand-in for Play services Tasks' TaskCompletionSource.
package unnamed;

/** The writing side of a GmsTask, as a TaskCompletionSource. */
public class Subscription<T> {
  public final EventImpl<T> completion = new EventImpl<>();

  public void complete(T result) {
    completion.setResult(result);
  }
}
