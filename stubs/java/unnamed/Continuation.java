// Stand-in for Play services Tasks' Continuation.
package unnamed;

/** Turns a finished GmsTask into the value of the next one. */
public interface Continuation {
  Object then(GmsTask task) throws Exception;
}
