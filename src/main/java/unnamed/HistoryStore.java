/*
 * Contract for records keyed by a string id: insert full records or lighter entries, update a
 * schedule time, set a completion flag, and look up, test or delete by id.
 */
package unnamed;

public interface HistoryStore {

  void insertRecord(String id, int status, String name, int value, long loadTime, long timeoutTime, boolean headerOnly, int priority, String url, String filePath);

  void updateTimestamp(String id, String identity, long scheduleTime);

  void insertEntry(String id, String hash, String surname, String name, String type, int priority, String route);

  void setFlag(String id, String surname, String name, boolean complete);

  boolean hasEntry(String id);

  ScopedLogger getEntry(String id);

  boolean deleteEntry(String id);

  boolean containsKey(String id);

}
