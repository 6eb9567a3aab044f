/*
 * Static helpers that build StringBuilders, join strings with + and write errors to the Android
 * log. The private constructor leaves the class with static use only.
 */
package unnamed;

/**
 * String-building helpers (the Kotlin-intrinsics style left by the compiler): the members the
 * screens call.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * This gives the same result as startBuilder: a builder seeded with first.
     */
    public static StringBuilder newBuilder(String first) {
        return new StringBuilder(first);
    }

    /** A StringBuilder holding first followed by second, ready for more appends. */
    public static StringBuilder newBuilder(String first, String second) {
        StringBuilder builder = new StringBuilder();
        builder.append(first);
        builder.append(second);
        return builder;
    }

    public static StringBuilder startBuilder(String first) {
        return new StringBuilder(first);
    }

    public static String concat(String first, Object second) {
        // The + operator turns a null second into "null".
        return first + second;
    }

    public static String concatMessage(String first, String second) {
        return first + second;
    }

    /** A selection such as "_id=5". */
    public static String idClause(String column, long id) {
        // No separator is inserted, so column must end with its operator: ("_id=", 5) gives
        // "_id=5".
        return column + id;
    }

    /** Logs the error under the tag with the text built so far. */
    public static void logException(Throwable error, StringBuilder text, String tag) {
        // The message is the text so far followed by the error's toString, and the throwable is
        // passed along for its stack trace.
        android.util.Log.e(tag, text + String.valueOf(error), error);
    }

    public static void reportError(Throwable error, StringBuilder text, String tag) {
        logException(error, text, tag);
    }
}
