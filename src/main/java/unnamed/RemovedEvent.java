/*
 * Marks that a list node was removed; toString prints it as Removed[node], using the node's own
 * text.
 */
package unnamed;

public final class RemovedEvent {
    public final ListNode item;

    public RemovedEvent(ListNode item) {
        this.item = item;
    }

    @Override // java.lang.Object
    public String toString() {
        StringBuilder sb = new StringBuilder("Removed[");
        sb.append(this.item);
        sb.append(']');
        return sb.toString();
    }
}
