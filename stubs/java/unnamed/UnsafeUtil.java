// Stand-in for protobuf-lite's UnsafeUtil.
package unnamed;

import java.lang.reflect.Field;
import java.nio.ByteOrder;
import sun.misc.Unsafe;

/**
 * Byte access for platforms whose Unsafe reads whole words only (protobuf's UnsafeUtil): a byte is
 * read or written inside the aligned int that holds it.
 */
public final class UnsafeUtil {
    public static final Unsafe UNSAFE = loadUnsafe();
    public static final boolean IS_BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

    static Unsafe loadUnsafe() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (Unsafe) field.get(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    public static byte getByteBigEndian(Object target, long offset) {
        return (byte) (UNSAFE.getInt(target, offset & ~3L) >>> ((~offset & 3) << 3));
    }

    public static byte getByteLittleEndian(Object target, long offset) {
        return (byte) (UNSAFE.getInt(target, offset & ~3L) >>> ((offset & 3) << 3));
    }

    public static void putByteBigEndian(Object target, long offset, byte value) {
        putByte(target, offset, value, (int) ((~offset & 3) << 3));
    }

    public static void putByteLittleEndian(Object target, long offset, byte value) {
        putByte(target, offset, value, (int) ((offset & 3) << 3));
    }

    private static void putByte(Object target, long offset, byte value, int shift) {
        int word = UNSAFE.getInt(target, offset & ~3L);
        UNSAFE.putInt(target, offset & ~3L, (word & ~(0xFF << shift)) | ((value & 0xFF) << shift));
    }
}
