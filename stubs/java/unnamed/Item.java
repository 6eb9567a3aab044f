// Stand-in for a protobuf-lite generated message whose fields are not known: it carries unknown fields only.
package unnamed;

/**
 * The element message of ItemListMessage and the parameters message of VersionedParamsMessage; none of
 * their fields is known here, so it carries unknown fields only.
 */
public final class Item extends LiteMessage<Item, Item.Builder> {
    public static final Item DEFAULT_INSTANCE = new Item();

    static {
        LiteMessage.defaultInstances.put(Item.class, DEFAULT_INSTANCE);
    }

    public static final class Builder extends LiteMessage.BaseBuilder<Item, Builder> {
        public Builder() {
            super(DEFAULT_INSTANCE);
        }
    }

    @Override
    public Object invoke(LiteMessage.Operation operation, Object arg0, Object arg1) {
        switch (operation) {
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case BUILD_MESSAGE_INFO:
                return new MessageInfo(DEFAULT_INSTANCE, "", new Object[0]);
            case NEW_MUTABLE_INSTANCE:
                return new Item();
            case NEW_BUILDER:
                return new Builder();
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                return new LiteMessage.DefaultParser<>(DEFAULT_INSTANCE);
            default:
                return null;
        }
    }
}
