// Stand-in for protobuf-lite's InvalidProtocolBufferException messages.
package unnamed;

public final class ThrowableUtils {
    /** The message for a field whose tag holds no valid wire type. */
    public static String message() {
        return "Protocol message tag had invalid wire type.";
    }
}
