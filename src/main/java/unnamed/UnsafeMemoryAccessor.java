/*
 * MemoryAccessor over sun.misc.Unsafe. Single-byte and boolean access goes through UnsafeUtil's
 * big- or little-endian helpers, chosen by UnsafeUtil.IS_BIG_ENDIAN. Floats and doubles are stored
 * as their raw int and long bit patterns through the inherited int and long accessors.
 */
package unnamed;

import sun.misc.Unsafe;

public final class UnsafeMemoryAccessor extends MemoryAccessor {
    public UnsafeMemoryAccessor(Unsafe unsafe) {
        super(unsafe);
    }

    @Override
    public final byte getByte(Object obj, long offset) {
        return UnsafeUtil.IS_BIG_ENDIAN ? UnsafeUtil.getByteBigEndian(obj, offset) : UnsafeUtil.getByteLittleEndian(obj, offset);
    }

    @Override
    public final boolean getBoolean(Object obj, long offset) {
        // Any nonzero byte reads as true; the boolean writes below store only 1 or 0.
        return UnsafeUtil.IS_BIG_ENDIAN ? UnsafeUtil.getByteBigEndian(obj, offset) != 0 : UnsafeUtil.getByteLittleEndian(obj, offset) != 0;
    }

    @Override
    public final void putByte(Object obj, long offset, byte value) {
        if (UnsafeUtil.IS_BIG_ENDIAN) {
            UnsafeUtil.putByteBigEndian(obj, offset, value);
        } else {
            UnsafeUtil.putByteLittleEndian(obj, offset, value);
        }
    }

    @Override
    public final void putBoolean(Object obj, long offset, boolean value) {
        if (UnsafeUtil.IS_BIG_ENDIAN) {
            UnsafeUtil.putByteBigEndian(obj, offset, value ? (byte) 1 : (byte) 0);
        } else {
            UnsafeUtil.putByteLittleEndian(obj, offset, value ? (byte) 1 : (byte) 0);
        }
    }

    @Override
    public final void putFloat(Object obj, long offset, float value) {
        // floatToIntBits collapses every NaN to one canonical bit pattern, so a stored NaN's
        // payload is not kept; doubles behave the same way.
        putInt(obj, offset, Float.floatToIntBits(value));
    }

    @Override
    public final void putDouble(Object obj, long offset, double value) {
        putLong(obj, offset, Double.doubleToLongBits(value));
    }

    @Override
    public final float getFloat(Object obj, long offset) {
        return Float.intBitsToFloat(getInt(obj, offset));
    }

    @Override
    public final double getDouble(Object obj, long offset) {
        return Double.longBitsToDouble(getLong(obj, offset));
    }
}
