/*
 * Node of a lock-free circular doubly linked list. _next holds one of three things: the next node,
 * a pending ListOpDescriptor, or a RemovedEvent marking this node as removed. _prev is only a hint
 * that is repaired lazily. Reads go through getNext, which first performs any pending descriptor,
 * so readers help finish concurrent operations instead of waiting. findAlive, prevAlive and
 * correctPrevOf repair _prev links with compare-and-set and unlink removed nodes they pass. A
 * fresh node points to itself both ways, forming a one-element ring.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class ListNode {
    public volatile Object _next = this;
    public volatile Object _prev = this;
    public volatile Object _removedRef = null;

    public static final AtomicReferenceFieldUpdater
            nextUpdater = AtomicReferenceFieldUpdater.newUpdater(ListNode.class, Object.class, "_next");

    public static final AtomicReferenceFieldUpdater
            prevUpdater = AtomicReferenceFieldUpdater.newUpdater(ListNode.class, Object.class, "_prev");

    // returns null if this node was removed,
    // the alive predecessor otherwise
    public final ListNode findAlive(final ListOpDescriptor op) {
        // Labelled loop, so a lost CAS or a helped operation restarts the scan from the current
        // _prev.
        findPrevActive:

        while (true) {
            ListNode prev = (ListNode) _prev;
            ListNode cur0 = null; // last node seen alive on the way

            ListNode cur = prev;
            while (true) {
                Object next = cur._next;
                if (next == this) { // cur is the alive predecessor
                    if (prev == cur) break; // _prev is already correct
                    if (!prevUpdater.compareAndSet(this, prev, cur)) {
                        continue findPrevActive; // _prev changed concurrently
                    }
                    break;
                }
                if (isRemoved()) return null; // `this` node was removed
                if (next == op) return cur;
                if (next instanceof ListOpDescriptor) {
                    ((ListOpDescriptor) next).perform(cur);
                    continue findPrevActive; // retry
                }
                if (next instanceof RemovedEvent) {
                    // cur was removed
                    if (cur0 != null) {
                        // Unlinks the removed cur by swinging cur0's next to the node wrapped in
                        // the RemovedEvent. The scan then resumes from cur0, whose successor has
                        // changed.
                        if (!nextUpdater.compareAndSet(cur0, cur, ((RemovedEvent) next).item))
                            continue findPrevActive;
                        cur = cur0;
                        cur0 = null;
                    } else {
                        // No alive node has been seen yet on this pass, so the walk steps back
                        // along cur's own _prev instead.
                        cur = (ListNode) cur._prev;
                    }
                    continue; // skip removed, retry
                }
                cur0 = cur;
                cur = (ListNode) next; // move to next
            }

            return cur;
        }
    }

    //вернет живую ноду перед этой нодой
    public final ListNode prevAlive() {
        // findAlive(null) returns null only when this node is removed. In that case the method
        // walks _prev links past removed nodes without repairing any of them.
        ListNode cur = findAlive(null);
        if (cur == null) {
            cur = (ListNode) _prev;
            while (cur.isRemoved()) {//пропускаем удаленных
                cur = (ListNode) cur._prev;
            }
            return cur;
        }
        return cur;
    }

    public static final AtomicReferenceFieldUpdater
            removedRefUpdater = AtomicReferenceFieldUpdater.newUpdater(ListNode.class, Object.class, "_removedRef");

    public final void correctPrevOf(final ListNode removed) {
        ListNode replacement;
        do {
            replacement = (ListNode) removed._prev;
            if (this.getNext() != removed) return; // already changed
        } while (!prevUpdater.compareAndSet(removed, replacement, this));
        // If this node was removed meanwhile, the _prev just written may point to a dead node, so
        // removed.findAlive repairs it.
        if (isRemoved()) removed.findAlive(null);
    }

    //вернет _next, завершив операции, которые в нем лежат
    public final Object getNext() {

        while (true) {
            Object next = this._next;
            // Loops because performing one descriptor can leave another in _next. A node or a
            // RemovedEvent is returned as is.
            if (!(next instanceof ListOpDescriptor)) {
                return next;
            }
            ((ListOpDescriptor) next).perform(this);
        }
    }

    //вернет следующую ноду
    public final ListNode getNextAlive() {
        Object node = getNext();
        return ListNodeUtils.unwrap(node);
    }

    public boolean isRemoved() {
        // Removal is recorded in _next, so this check also completes any pending operations first.
        return getNext() instanceof RemovedEvent;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    public abstract static class NodeOp extends ListNodeBase<ListNode> {

        public final ListNode affected;
        public ListNode next;

        public NodeOp(final ListNode affected) {
            this.affected = affected;
        }

    }
}
