// Stand-in for kotlinx-coroutines' DebugStrings (hexAddress).
package unnamed;

public final class DebugStrings {
    /** The identity hash code in hex, as used in debug names like "Foo@1b6d3586". */
    public static String hexAddress(Object obj) {
        return Integer.toHexString(System.identityHashCode(obj));
    }
}
