package unnamed;

/** Receives log records. */
public interface LogListener {
  void onRecord(SourceHolder record);
}
