/*
 * Predicate over a primitive int, so callers can test values without boxing.
 */
package unnamed;

public interface IntMatcher {
  boolean test(int item);
}
