package unnamed;

public final class RemovedEvent {
    public final LinkedListNode item;

    public RemovedEvent(LinkedListNode item) {
        this.item = item;
    }

    @Override // java.lang.Object
    public String toString() {
        StringBuilder sb = StringUtils.newBuilder("Removed[");
        sb.append(this.item);
        sb.append(']');
        return sb.toString();
    }
}
