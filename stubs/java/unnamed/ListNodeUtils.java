// Stand-in for kotlinx-coroutines' LockFreeLinkedList helpers (unwrap).
package unnamed;

public final class ListNodeUtils {
    /** The node a _next value stands for: a removed marker stands for the node it points to. */
    public static ListNode unwrap(Object next) {
        if (next instanceof RemovedEvent) {
            return ((RemovedEvent) next).item;
        }
        return (ListNode) next;
    }
}
