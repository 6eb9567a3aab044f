// Stand-in for ZXing's Aztec HighLevelEncoder mode tables.
package unnamed;

/**
 * Aztec mode tables. Modes: 0 UPPER, 1 LOWER, 2 DIGIT, 3 MIXED, 4 PUNCT. costs[from][to] is the
 * latch sequence as (bit count << 16) | code; offsets[from][to] is the shift code, or -1 if the mode
 * has no shift to that one.
 */
public class SortableEntrySource {
    public static final String[] names = {"UPPER", "LOWER", "DIGIT", "MIXED", "PUNCT"};

    public static final int[][] costs = {
        {0, (5 << 16) | 28, (5 << 16) | 30, (5 << 16) | 29, (10 << 16) | (29 << 5) | 30},
        {(9 << 16) | (30 << 4) | 14, 0, (5 << 16) | 30, (5 << 16) | 29, (10 << 16) | (29 << 5) | 30},
        {(4 << 16) | 14, (9 << 16) | (14 << 5) | 28, 0, (9 << 16) | (14 << 5) | 29, (14 << 16) | (14 << 10) | (29 << 5) | 30},
        {(5 << 16) | 29, (5 << 16) | 28, (10 << 16) | (29 << 5) | 30, 0, (5 << 16) | 30},
        {(5 << 16) | 31, (10 << 16) | (31 << 5) | 28, (10 << 16) | (31 << 5) | 30, (10 << 16) | (31 << 5) | 29, 0},
    };

    public static final int[][] offsets = {
        {-1, -1, -1, -1, 0},
        {28, -1, -1, -1, 0},
        {15, -1, -1, -1, 0},
        {-1, -1, -1, -1, 0},
        {-1, -1, -1, -1, -1},
    };
}
