package unnamed;

/** The parameters message of VersionedParamsMessage; none of its fields is known here, so it carries unknown fields only. */
public final class Params extends LiteMessage<Params, Params.Builder> {
    public static final Params DEFAULT_INSTANCE = new Params();

    static {
        LiteMessage.defaultInstances.put(Params.class, DEFAULT_INSTANCE);
    }

    public static final class Builder extends LiteMessage.BaseBuilder<Params, Builder> {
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
                return new Params();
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
