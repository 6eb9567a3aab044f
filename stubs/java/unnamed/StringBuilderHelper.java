// Stand-in for the string-building helper that the shrinker outlined from osmdroid's TileStates
// (used by TileStateHolder.toString).
package unnamed;

public final class StringBuilderHelper {

    private StringBuilderHelper() {
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static String appendAndBuild(StringBuilder builder, int value, String end) {
        return builder.append(value).append(end).toString();
    }
}
