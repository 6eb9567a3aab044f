// Stand-in for the protobuf-lite generated builder of ItemListMessage.
package unnamed;

/** Builder of ItemListMessage; the constructor's argument is unused (ItemListMessage passes null). */
public final class ItemListBuilder extends LiteMessage.BaseBuilder<ItemListMessage, ItemListBuilder> implements BaseStore {
    public ItemListBuilder(Object unused) {
        super(ItemListMessage.DEFAULT_INSTANCE);
    }
}
