/*
 * Writer type naming the two field orders, ascending and descending.
 */
package unnamed;

public interface SortDirectionHolder {
  public enum SortDirection {
    ASCENDING,
    DESCENDING
  }
}
