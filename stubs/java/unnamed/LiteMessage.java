// Stand-in for protobuf-lite's GeneratedMessageLite.
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the generated lite messages (protobuf's GeneratedMessageLite). A generated class answers
 * invoke(Operation, ...) and registers its default instance. The field tables of the message infos
 * are stripped in this build, so on the wire a message is its unknown fields; merging copies the
 * Java fields.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class LiteMessage<M extends LiteMessage<M, B>, B extends LiteMessage.BaseBuilder<M, B>>
        implements ProtoMessage {

    /** What invoke is asked for; generated classes switch over the constant or its ordinal. */
    public enum Operation {
        GET_MEMOIZED_IS_INITIALIZED, SET_MEMOIZED_IS_INITIALIZED, BUILD_MESSAGE_INFO, NEW_MUTABLE_INSTANCE,
        NEW_BUILDER, GET_DEFAULT_INSTANCE, GET_PARSER
    }

    /** The default instance of each generated class, put here by the class's static initializer. */
    public static final Map<Class<?>, LiteMessage<?, ?>> defaultInstances = new ConcurrentHashMap<>();

    public UnknownFieldSet unknownFields = UnknownFieldSet.EMPTY;

    public abstract Object invoke(Operation operation, Object arg0, Object arg1);

    public final Object invoke(Operation operation) {
        return invoke(operation, null, null);
    }

    public static <T extends LiteMessage> T defaultInstanceFor(Class<T> type) {
        LiteMessage<?, ?> instance = defaultInstances.get(type);
        if (instance == null) {
            try {
                Class.forName(type.getName(), true, type.getClassLoader()); // its static block registers it
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Class initialization cannot fail.", e);
            }
            instance = defaultInstances.get(type);
        }
        if (instance == null) {
            throw new IllegalStateException("No default instance for " + type.getName());
        }
        return type.cast(instance);
    }

    /** A modifiable copy with room to grow. */
    public static <E> ProtoList<E> mutableCopy(ProtoList<E> list) {
        int size = list.size();
        return list.mutableCopyWithCapacity(size == 0 ? 10 : size * 2);
    }

    public final B createBuilder() {
        return (B) invoke(Operation.NEW_BUILDER);
    }

    @Override
    public final B newBuilderForType() {
        return createBuilder();
    }

    @Override
    public final B toBuilder() {
        return createBuilder().mergeFrom((M) this);
    }

    @Override
    public final M getDefaultInstanceForType() {
        return (M) invoke(Operation.GET_DEFAULT_INSTANCE);
    }

    @Override
    public boolean isInitialized() {
        // Only the memoized byte is read, and anything but 1 counts as not initialized, whereas
        // GeneratedMessageLite computes and memoizes the answer when that byte is unset.
        return ((Byte) invoke(Operation.GET_MEMOIZED_IS_INITIALIZED)) == 1;
    }

    /** Freezes the unknown fields and the lists of repeated fields. */
    public void makeImmutable() {
        unknownFields.isMutable = false;
        try {
            // Only this class's own List fields that hold a ProtoList are frozen and map fields
            // stay mutable, unlike protobuf's schema-driven makeImmutable, which freezes map
            // fields too.
            for (Field field : getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && List.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Object list = field.get(this);
                    if (list instanceof ProtoList) {
                        ((ProtoList) list).makeImmutable();
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getSerializedSize() {
        // Set Java fields add nothing to the size, whereas GeneratedMessageLite's schema sizes
        // every set field, not only the unknown ones.
        return unknownFields.getSerializedSize();
    }

    @Override
    public ItemEntry toByteString() {
        CodedOutput.Encoder encoder = new CodedOutput.Encoder();
        // Only the unknown fields are written, so values set on Java fields never reach these
        // bytes.
        unknownFields.writeTo(new CodedWriter(encoder));
        return ItemEntry.copyFrom(encoder.toByteArray());
    }

    /** Copies each Java field of source that differs from the default (lists are appended), then unknown fields and extensions. */
    static void mergeFields(LiteMessage target, LiteMessage source) {
        LiteMessage defaults = source.getDefaultInstanceForType();
        try {
            for (Field field : source.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(source);
                if (Objects.equals(value, field.get(defaults))) {
                    continue;
                }
                Object current = field.get(target);
                if (value instanceof List && current instanceof ProtoList) {
                    ProtoList list = (ProtoList) current;
                    list = list.isModifiable() ? list : mutableCopy(list);
                    list.addAll((List) value);
                    value = list;
                }
                // A non-default message field replaces the target's value here, whereas
                // GeneratedMessageLite merges the two messages field by field.
                field.set(target, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (source.unknownFields.count > 0) {
            UnknownFieldSet merged = new UnknownFieldSet();
            for (UnknownFieldSet set : new UnknownFieldSet[] {target.unknownFields, source.unknownFields}) {
                for (int i = 0; i < set.count; i++) {
                    merged.addField(set.tags[i], set.objects[i]);
                }
            }
            target.unknownFields = merged;
        }
        if (target instanceof Extendable) {
            ((Extendable) target).extensions.mergeFrom(((Extendable) source).extensions);
        }
    }

    /** Builds a message on a mutable instance (protobuf's GeneratedMessageLite.Builder). */
    public abstract static class BaseBuilder<M extends LiteMessage<M, B>, B extends BaseBuilder<M, B>>
            implements ProtoBuilder {
        public final M defaultInstance;
        public M instance;
        public boolean isBuilt;

        public BaseBuilder(M defaultInstance) {
            this.defaultInstance = defaultInstance;
            this.instance = (M) defaultInstance.invoke(Operation.NEW_MUTABLE_INSTANCE);
        }

        /** A built message is not changed any more: the builder goes on with a copy. */
        protected final void copyOnWrite() {
            if (isBuilt) {
                M copy = (M) defaultInstance.invoke(Operation.NEW_MUTABLE_INSTANCE);
                mergeFields(copy, instance);
                instance = copy;
                isBuilt = false;
            }
        }

        public final B mergeFrom(M message) {
            copyOnWrite();
            mergeFields(instance, message);
            return (B) this;
        }

        @Override
        public M buildPartial() {
            if (!isBuilt) {
                instance.makeImmutable();
                isBuilt = true;
            }
            return instance;
        }

        @Override
        public final M build() {
            M result = buildPartial();
            if (!result.isInitialized()) {
                throw new MissingFieldsException();
            }
            return result;
        }

        @Override
        public final M getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final boolean isInitialized() {
            return instance.isInitialized();
        }
    }

    /** Parses messages of the default instance's type; every field lands in the unknown fields. */
    public static final class DefaultParser<T extends LiteMessage<T, ?>> implements MessageParser<T> {
        public final T defaultInstance;

        public DefaultParser(T defaultInstance) {
            this.defaultInstance = defaultInstance;
        }

        @Override
        public T parseFrom(byte[] data) throws ProtocolBufferException {
            T message = (T) defaultInstance.invoke(Operation.NEW_MUTABLE_INSTANCE);
            UnknownFieldSet fields = new UnknownFieldSet();
            FieldReader reader = new FieldReader(data);
            while (reader.fieldNumber() != Integer.MAX_VALUE) {
                reader.readInto(fields);
            }
            if (reader.tag() != 0) {
                throw ProtocolBufferException.invalidEndTag();
            }
            // No required-field check follows, unlike protobuf's Parser.parseFrom, which throws
            // for an uninitialized result.
            message.unknownFields = fields;
            message.makeImmutable();
            return message;
        }
    }

    /** A message that can carry extensions (protobuf's ExtendableMessage). */
    public abstract static class Extendable<M extends Extendable<M, B>, B extends BaseBuilder<M, B>> extends LiteMessage<M, B> {
        public ExtensionSet<ExtensionDescriptor> extensions = new ExtensionSet<>();

        @Override
        public boolean isInitialized() {
            return super.isInitialized() && extensions.isInitialized();
        }

        @Override
        public void makeImmutable() {
            super.makeImmutable();
            extensions.makeImmutable();
        }
    }

    /** Number and kind of an extension field (protobuf's GeneratedMessageLite.ExtensionDescriptor). */
    public static final class ExtensionDescriptor implements ExtensionSet.Descriptor<ExtensionDescriptor> {
        public final int number;
        public final ValueKind kind;
        public final boolean repeated;
        public final boolean packed;

        public ExtensionDescriptor(int number, ValueKind kind, boolean repeated, boolean packed) {
            this.number = number;
            this.kind = kind;
            this.repeated = repeated;
            this.packed = packed;
        }

        @Override
        public int getNumber() {
            return number;
        }

        @Override
        public ValueKind valueKind() {
            return kind;
        }

        @Override
        public boolean isRepeated() {
            return repeated;
        }

        @Override
        public boolean isPacked() {
            return packed;
        }
    }

    /** An extension: the message type it extends, its descriptor and default value (protobuf's GeneratedExtension). */
    public static class Extension<C, T> {
        public final C containingDefaultInstance;
        public final T defaultValue;
        public final ExtensionDescriptor descriptor;

        public Extension(C containingDefaultInstance, T defaultValue, ExtensionDescriptor descriptor) {
            this.containingDefaultInstance = containingDefaultInstance;
            this.defaultValue = defaultValue;
            this.descriptor = descriptor;
        }

        public int getNumber() {
            return descriptor.number;
        }
    }
}
