/*
 * Protocol-buffer-lite style message with an int version, an Item params and an ItemEntry
 * keyValue. The default instance is created and registered in LiteMessage.defaultInstances when
 * the class loads. The static setters store values into a message while rejecting null. invoke
 * answers runtime operation requests and creates the parser lazily, at most once.
 */
package unnamed;

public final class VersionedParamsMessage extends LiteMessage<VersionedParamsMessage, VersionedParamsMessage.VersionedParamsBuilder> implements VersionedParamsOrBuilder {
    public static final VersionedParamsMessage DEFAULT_INSTANCE;
    /**
     * volatile, so a parser published under the lock by one thread is seen fully built by threads
     * that read it without the lock.
     */
    public static volatile MessageParser<VersionedParamsMessage> PARSER;
    public Item params;
    public int version;
    public ItemEntry keyValue;

    static {
        VersionedParamsMessage versionedParamMessage = new VersionedParamsMessage();
        DEFAULT_INSTANCE = versionedParamMessage;
        LiteMessage.defaultInstances.put(VersionedParamsMessage.class, versionedParamMessage);
    }

    public VersionedParamsMessage() {
        super();
        // keyValue starts as ItemEntry.EMPTY rather than null, while params starts as null.
        this.keyValue = ItemEntry.EMPTY;
    }

    public static void setParams(VersionedParamsMessage message, Item params) {
        // A null message makes throw null raise NullPointerException; a null params then fails at
        // getClass, so the field is never set to null here.
        if(message == null) {
            throw null;
        }
        else {
            params.getClass();
            message.params = params;
            return;
        }
    }

    public static void setKeyValue(VersionedParamsMessage message, ItemEntry keyValue) {
        if(message == null) {
            throw null;
        }
        else {
            // getClass on a null keyValue throws before the assignment, as in setParams.
            keyValue.getClass();
            message.keyValue = keyValue;
            return;
        }
    }

    @Override  // unnamed.ProtoMessage
    public final Object invoke(LiteMessage.Operation method, Object firstArg, Object secondArg) {
        MessageInfo messageInfo = null;
        switch(method) {
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
            }
            // Leaves messageInfo null, so this operation returns null.
            case SET_MEMOIZED_IS_INITIALIZED: {
                break;
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{"version_", "params_", "keyValue_"};
                messageInfo = new MessageInfo(VersionedParamsMessage.DEFAULT_INSTANCE, "", objects);
                break;
            }
            case NEW_MUTABLE_INSTANCE: {
                return new VersionedParamsMessage();
            }
            case NEW_BUILDER: {
                return new VersionedParamsBuilder();
            }
            case GET_DEFAULT_INSTANCE: {
                return VersionedParamsMessage.DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                MessageParser<VersionedParamsMessage> parser = VersionedParamsMessage.PARSER;
                if(parser == null) {
                    synchronized(VersionedParamsMessage.class) {
                        // Read again under the lock so that two racing threads build only one
                        // parser.
                        parser = VersionedParamsMessage.PARSER;
                        if(parser == null) {
                            parser = new LiteMessage.DefaultParser<>(VersionedParamsMessage.DEFAULT_INSTANCE);
                            VersionedParamsMessage.PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            default: {
                throw new UnsupportedOperationException();
            }
        }

        return messageInfo;
    }

    /**
     * Builder seeded with the default instance; it adds no methods of its own.
     */
    public static final class VersionedParamsBuilder extends LiteMessage.BaseBuilder<VersionedParamsMessage, VersionedParamsBuilder> implements VersionedParamsOrBuilder {
        public VersionedParamsBuilder() {
            super(VersionedParamsMessage.DEFAULT_INSTANCE);
        }
    }

}
