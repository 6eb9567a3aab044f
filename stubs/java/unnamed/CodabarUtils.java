// Stand-in for ZXing's CodaBarReader tables: Codabar characters and their patterns.
package unnamed;

/** Codabar characters and their patterns: 7 elements, bar first, a 1 bit marks a wide element. */
public final class CodabarUtils {
    public static final char[] ALPHABET = "0123456789-$:/.+ABCD".toCharArray();
    public static final int[] ENCODINGS = {
        0x003, 0x006, 0x009, 0x060, 0x012, 0x042, 0x021, 0x024, 0x030, 0x048, // 0-9
        0x00C, 0x018, 0x045, 0x051, 0x054, 0x015, // - $ : / . +
        0x01A, 0x029, 0x00B, 0x00E, // A-D
    };

    public static boolean contains(char[] array, char key) {
        if (array != null) {
            for (char c : array) {
                if (c == key) {
                    return true;
                }
            }
        }
        return false;
    }
}
