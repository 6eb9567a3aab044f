// Stand-in for a part of Play services Tasks: a result that carries one value.
package unnamed;

/** A task result that carries one value. */
public interface ValueResult {
  Object getValue();
}
