// Stand-in for Play services Tasks' continuation completion listener: a continuation and the task it feeds.
package unnamed;

/** A continuation and the task that receives what it returns. */
public final class ContinuationTask {
  public final Continuation continuation;
  public final EventImpl resultTask = new EventImpl();

  public ContinuationTask(Continuation continuation) {
    this.continuation = continuation;
  }
}
