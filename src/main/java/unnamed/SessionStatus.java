/*
 * Read-only view of a session's readiness, snapshot source and size.
 */
package unnamed;

public interface SessionStatus {
    boolean isReady();
    ProviderSource getSnapshot();
    int getSize();
}
