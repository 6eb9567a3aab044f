// Stand-in for a part of Play services Tasks: the subscriptions still waiting for their tasks.
package unnamed;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

/** The subscriptions still waiting for their tasks to complete. */
public class Registry {
  public final Collection<Subscription> subscriptions = new ConcurrentLinkedQueue<>();
}
