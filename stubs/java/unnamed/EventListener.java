// Stand-in for Play-services measurement's event listener handed to the measurement service.
package unnamed;

/** An event listener handed to the measurement service. */
public interface EventListener extends EventSource.Listener {}
