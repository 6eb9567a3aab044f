// Stand-in for a part of Play services Tasks: drops what was kept for a finished task.
package unnamed;

/** Called when a GmsTask completes, to drop what was kept for it. */
public interface TaskDoneListener {
  void unsubscribe(GmsTask task);
}
