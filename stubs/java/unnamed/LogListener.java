// Stand-in for a part of Firebase's SDK logging: receives log records.
package unnamed;

/** Receives log records. */
public interface LogListener {
  void onRecord(SourceHolder record);
}
