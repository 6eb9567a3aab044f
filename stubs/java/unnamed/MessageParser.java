// Stand-in for protobuf-lite's Parser.
package unnamed;

/** Reads messages of one type from their wire form (protobuf's Parser). */
public interface MessageParser<T> {
    T parseFrom(byte[] data) throws ProtocolBufferException;
}
