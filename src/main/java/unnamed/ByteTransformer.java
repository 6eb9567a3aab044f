/*
 * Contract for turning the length bytes of data that start at offset into a returned byte array.
 */
package unnamed;

public interface ByteTransformer {
    byte[] transform(byte[] data, int offset, int length);
}
