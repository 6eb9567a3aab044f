// Stand-in for kotlinx-coroutines' AtomicOp.
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An operation that decides once, by consensus, whether it succeeds, and then completes the same
 * way for every thread that performs it (kotlinx-coroutines' AtomicOp).
 */
public abstract class ListNodeBase<T> extends ListOpDescriptor {
    private volatile Object consensus = NoDecisionHolder.noDecision;

    private static final AtomicReferenceFieldUpdater<ListNodeBase, Object> CONSENSUS =
            AtomicReferenceFieldUpdater.newUpdater(ListNodeBase.class, Object.class, "consensus");

    /** Returns null when the operation can go ahead, or the reason it fails. */
    public abstract Object prepare(T affected);

    public abstract void complete(T affected, Object failure);

    @Override
    @SuppressWarnings("unchecked")
    public final Object perform(Object affected) {
        Object decision = consensus;
        if (decision == NoDecisionHolder.noDecision) {
            CONSENSUS.compareAndSet(this, NoDecisionHolder.noDecision, prepare((T) affected));
            decision = consensus;
        }
        complete((T) affected, decision);
        return decision;
    }
}
