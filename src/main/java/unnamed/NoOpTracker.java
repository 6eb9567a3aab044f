package unnamed;

/**
 * History store that records nothing; every write is ignored.
 */
public final class NoOpTracker implements HistoryStore {

  public static final ScopedLogger NO_OP_SCOPE = new NoOpTrackerScope();

  /**
   * Reports every id as present, so callers never try to create an entry.
   */
  @Override
  public boolean hasEntry(String restorationId) {
    return true;
  }

  @Override
  public ScopedLogger getEntry(String restorationId) {
    return NO_OP_SCOPE;
  }

  @Override
  public void insertRecord(String id, int level, String backendProvider, int priority, long nowMs,
      long pastExpirationMs, boolean forcePersist, int status, String payload, String envelope) {
    // no-op
  }

  /**
   * Deletion always reports success even though nothing is stored.
   */
  @Override
  public boolean deleteEntry(String restorationId) {
    return true;
  }

  @Override
  public void updateTimestamp(String key, String restorationId, long nowMs) {
    // no-op
  }

  @Override
  public void setFlag(String key, String restorationId, String flag, boolean releaseId) {
    // no-op
  }

  @Override
  public void insertEntry(String flag, String backendProvider, String priority, String expirationReason,
      String payload, int nowMs, String envelope) {
    // no-op
  }

  /**
   * Unlike hasEntry, this always answers false.
   */
  @Override
  public boolean containsKey(String restorationId) {
    return false;
  }

  public static final class NoOpTrackerScope implements ScopedLogger {}
}
