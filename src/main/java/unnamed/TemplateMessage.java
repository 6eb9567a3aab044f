/*
 * Generated message with a single string field, dekTemplate_, which the shared runtime drives
 * through invoke. Each operation ordinal maps to one fixed result. The static block creates the
 * shared default instance before any Builder can exist, since each Builder starts from
 * DEFAULT_INSTANCE. The parser is created on first request and reused after that.
 */
package unnamed;

public final class TemplateMessage extends LiteMessage<TemplateMessage, TemplateMessage.Builder> implements TemplateMessageOrBuilder {
    public static final TemplateMessage DEFAULT_INSTANCE;
    public static volatile MessageParser<TemplateMessage> parser;
    public String dekTemplate_ = "";

    public static final class Builder extends LiteMessage.BaseBuilder<TemplateMessage, TemplateMessage.Builder> implements TemplateMessageOrBuilder {
        public Builder() {
            super(TemplateMessage.DEFAULT_INSTANCE);
        }
    }

    static {
        TemplateMessage templateMessage = new TemplateMessage();
        DEFAULT_INSTANCE = templateMessage;
        // Registering the default instance by class lets the runtime find it from the class alone.
        // This happens while the class initializes.
        LiteMessage.defaultInstances.put(TemplateMessage.class, templateMessage);
    }

    @Override
    public final Object invoke(LiteMessage.Operation operation, Object arg0, Object arg1) {
        // Ordinals 0 to 6 each return a fixed kind of result, and any other ordinal throws
        // UnsupportedOperationException.
        switch (operation.ordinal()) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return new MessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "dekTemplate_"});
            case 3:
                return new TemplateMessage();
            case 4:
                return new Builder();
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                // Lazily create the parser with double-checked locking
                MessageParser<TemplateMessage> result = parser;
                if (result == null) {
                    synchronized (TemplateMessage.class) {
                        // Read again under the lock, because another thread may have set parser
                        // after the first check. parser is volatile, so an unlocked reader sees a
                        // fully built instance.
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
