// Stand-in for protobuf-lite's MessageInfoFactory.
package unnamed;

/** Gives the MessageInfo of message classes it supports (protobuf's MessageInfoFactory). */
public interface MessageInfoSource {
    boolean isSupported(Class<?> clazz);

    MessageInfo messageInfoFor(Class<?> clazz);
}
