/*
 * Protocol-buffer-lite style message holding a repeated list of Item values. The default instance
 * is registered in LiteMessage.defaultInstances when the class loads, and invoke answers the
 * runtime's operation requests by ordinal.
 */
package unnamed;

public final class ItemListMessage extends LiteMessage<ItemListMessage, ItemListBuilder> implements BaseStore {
    public static final ItemListMessage DEFAULT_INSTANCE = new ItemListMessage();
    /**
     * Starts as the shared empty list; addItem swaps in a mutable copy before the first add.
     */
    public ProtoList<Item> items = (ProtoList<Item>) (ProtoList) MutableArrayList.EMPTY;

    static {
        LiteMessage.defaultInstances.put(ItemListMessage.class, DEFAULT_INSTANCE);
    }

    public static ItemListBuilder newBuilder() {
        return (ItemListBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override // unnamed.LiteMessage
    public final Object invoke(LiteMessage.Operation method, Object firstArg, Object secondArg) {
        // Ordinals 0, 2, 3, 4 and 5 are handled; any other ordinal returns null.
        switch (method.ordinal()) {
            case 0:
                return (byte) 1;
            case 2: {
                Object[] objects = {"", Item.class};
                return new MessageInfo(ItemListMessage.DEFAULT_INSTANCE, "", objects);
            }
            case 3:
                return new ItemListMessage();
            case 4:
                return new ItemListBuilder(null);
            case 5:
                return ItemListMessage.DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    public static void addItem(ItemListMessage message, Item item) {
        // getClass throws NullPointerException for a null item before the list is touched.
        item.getClass();
        ProtoList<Item> items = message.items;
        if (!items.isModifiable()) {
            message.items = LiteMessage.mutableCopy(items);
        }
        message.items.add(item);
    }
}
