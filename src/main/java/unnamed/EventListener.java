package unnamed;

/** An event listener handed to the measurement service. */
public interface EventListener extends EventSource.Listener {}
