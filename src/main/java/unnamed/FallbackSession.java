package unnamed;

/** The session used when no primary session exists. */
public interface FallbackSession {}
