// Stand-in for Firebase datatransport's Transport.
package unnamed;

/** Sends events to a backend. */
public interface Transport {
  void send(Object event);
}
