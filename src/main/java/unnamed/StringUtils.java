package unnamed;

/**
 * String-building helper (the Kotlin-intrinsics style left by the compiler): the members the
 * screens call.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** A StringBuilder holding first followed by second, ready for more appends. */
    public static StringBuilder newBuilder(String first, String second) {
        StringBuilder builder = new StringBuilder();
        builder.append(first);
        builder.append(second);
        return builder;
    }

    /** A StringBuilder starting with first. */
    public static StringBuilder newBuilder(String first) {
        return new StringBuilder(first);
    }

    /** Logs the error under tag, its text after the given start. */
    public static void logException(Throwable e, StringBuilder message, String tag) {
        android.util.Log.e(tag, message.append(e).toString(), e);
    }
}
