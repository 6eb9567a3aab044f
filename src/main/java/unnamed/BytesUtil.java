/*
 * Static helpers for protocol-buffer style code: shared charsets and empty buffers, a same-type
 * message merge, Java-compatible hash functions and null checks. The hash helpers chain together:
 * hashBytes seeds updateHash with the array length and then folds every byte into that seed.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class BytesUtil {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final ByteBuffer EMPTY_BUFFER = ByteBuffer.wrap(EMPTY_BYTES);

    static {
        int length = EMPTY_BYTES.length;
        int i = 0 + 0;
    }

    /** Merges {@code source} into a builder of {@code destination}; both must be messages of the same type. */
    public static Object mergeMessage(Object destination, Object source) {
        ProtoBuilder builder = ((ProtoMessage) destination).toBuilder();
        ProtoMessage message = (ProtoMessage) source;
        if (builder == null) {
            throw null;
        }
        LiteMessage.BaseBuilder generatedBuilder = (LiteMessage.BaseBuilder) builder;
        // Compares against the builder's default instance class, so a message of another type is
        // rejected before any field is copied.
        if (!generatedBuilder.defaultInstance.getClass().isInstance(message)) {
            throw new IllegalArgumentException("mergeFrom(MessageLite) can only merge messages of the same type.");
        }
        generatedBuilder.mergeFrom((LiteMessage) message);
        return generatedBuilder.build();
    }

    public static int hashBoolean(boolean b) {
        // 1231 and 1237 match Boolean.hashCode, so these hashes agree with the boxed types.
        return b ? 1231 : 1237;
    }

    public static int hashLong(long n) {
        // XOR of the high and low 32 bits, the same as Long.hashCode; for example, 1L << 32 hashes
        // to 1.
        return (int) (n ^ (n >>> 32));
    }

    public static int hashBytes(byte[] bytes) {
        int hash = updateHash(bytes.length, bytes, 0, bytes.length);
        // A zero hash is changed to 1, so zero is never returned; an empty array seeds with 0 and
        // loops no times, so it hashes to 1.
        if (hash == 0) {
            return 1;
        }
        return hash;
    }

    public static int updateHash(int hash, byte[] bytes, int offset, int length) {
        for (int i = 0; i < length; i++) {
            // Bytes are signed, so 0xFF adds -1; int overflow wraps. For {1} seeded with length 1
            // the result is 1*31 + 1 = 32.
            hash = (hash * 31) + bytes[offset + i];
        }
        return hash;
    }

    public static <T extends Object> T checkNotNull(T reference) {
        if (reference != null) {
            return reference;
        }
        throw new NullPointerException();
    }

    public static <T extends Object> T checkNotNull(T reference, String errorMessage) {
        if (reference != null) {
            return reference;
        }
        throw new NullPointerException(errorMessage);
    }

    public static String toStringUtf8(byte[] str) {
        return new String(str, UTF_8);
    }
}
