package unnamed;

/** Called when a GmsTask completes, to drop what was kept for it. */
public interface TaskDoneListener {
  void unsubscribe(GmsTask task);
}
