// Stand-in for the per-entry handle that the library behind HistoryStore hands out (unidentified
// library; HistoryStore.getEntry returns it). Callers only pass it around, so it has no members.
package unnamed;

public interface ScopedLogger {
}
