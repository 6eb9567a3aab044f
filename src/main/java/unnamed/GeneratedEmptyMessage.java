package unnamed;

public final class GeneratedEmptyMessage extends LiteMessage<GeneratedEmptyMessage, GeneratedEmptyMessage.MessageBuilder> implements EmptyMessageOrBuilder {
    public static final GeneratedEmptyMessage DEFAULT_INSTANCE;
    public static volatile MessageParser<GeneratedEmptyMessage> parser;

    public static final class MessageBuilder extends LiteMessage.BaseBuilder<GeneratedEmptyMessage, GeneratedEmptyMessage.MessageBuilder> implements EmptyMessageOrBuilder {
        public MessageBuilder() {
            super(GeneratedEmptyMessage.DEFAULT_INSTANCE);
        }
    }

    static {
        GeneratedEmptyMessage generatedEmptyMessage = new GeneratedEmptyMessage();
        DEFAULT_INSTANCE = generatedEmptyMessage;
        LiteMessage.defaultInstances.put(GeneratedEmptyMessage.class, generatedEmptyMessage);
    }

    @Override
    public final Object invoke(LiteMessage.Operation operation, Object arg0, Object arg1) {
        switch (operation.ordinal()) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return new MessageInfo(DEFAULT_INSTANCE, "\u0000\u0000", (Object[]) null);
            case 3:
                return new GeneratedEmptyMessage();
            case 4:
                return new MessageBuilder();
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                // Lazily create the parser with double-checked locking
                MessageParser<GeneratedEmptyMessage> result = parser;
                if (result == null) {
                    synchronized (GeneratedEmptyMessage.class) {
                        result = parser;
                        if (result == null) {
                            result = new LiteMessage.DefaultParser<>(DEFAULT_INSTANCE);
                            parser = result;
                        }
                    }
                }
                return result;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
