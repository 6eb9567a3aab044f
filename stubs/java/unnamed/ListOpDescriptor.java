// Stand-in for kotlinx-coroutines' OpDescriptor.
package unnamed;

/**
 * An operation parked in a list node's _next field; whoever finds it there completes it first
 * (kotlinx-coroutines' OpDescriptor).
 */
public abstract class ListOpDescriptor {
    /** Completes the operation on the affected node and returns its outcome (null for success). */
    public abstract Object perform(Object affected);
}
