/*
 * Turns a string into one row of Code 93 modules, with true meaning a dark module. encode rejects
 * any format but CODE_93 and otherwise defers to the superclass. encodeContents writes a start
 * pattern, one 9-module pattern per character, two modulo-47 check characters, a stop pattern,
 * then one closing dark module. Each pattern comes from Code93Tables.PATTERNS, indexed by the
 * character's position in the alphabet string.
 */
package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import java.util.Map;

public class Code93Writer extends BarcodeEncoder {
    @Override
    public BitMatrix encode(String contents,
                            BarcodeFormat format,
                            int width,
                            int height,
                            Map<EncodeHintType,?> hints) {
        if (format != BarcodeFormat.CODE_93) {
            throw new IllegalArgumentException("Can only encode CODE_93, but got " + format);
        }
        return super.encode(contents, format, width, height, hints);
    }

    @Override
    public boolean[] encodeContents(String contents) {
        int length = contents.length();
        // At most 80 characters are accepted; 81 or more throw before anything is allocated.
        if (length > 80) {
            throw new IllegalArgumentException(
                    "Requested contents should be less than 80 digits long, but got " + length);
        }

        int[] widths = new int[9];
        // start, data, two check characters and stop, 9 modules each, plus termination bar
        int codeWidth = (length + 2 + 2) * 9 + 1;

        // For 3 characters the row is (3 + 4) * 9 + 1 = 64 modules.
        boolean[] result = new boolean[codeWidth];
        int pos = 0;

        // Index 47 is the position of '*' in the alphabet string, used for both start and stop.
        toIntArray(Code93Tables.PATTERNS[47], widths);
        pos += appendPattern(result, pos, widths);

        for (int i = 0; i < length; i++) {
            // A character absent from the alphabet gives index -1, so the array lookup throws
            // ArrayIndexOutOfBoundsException.
            int indexInString = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%abcd*".indexOf(contents.charAt(i));
            toIntArray(Code93Tables.PATTERNS[indexInString], widths);
            pos += appendPattern(result, pos, widths);
        }

        int check1 = computeCheckDigit(contents, 20);
        toIntArray(Code93Tables.PATTERNS[check1], widths);
        pos += appendPattern(result, pos, widths);

        // The second check covers the data plus the first check character, with weights cycling 1
        // to 15 instead of 1 to 20.
        int check2 = computeCheckDigit(contents + "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%abcd*".charAt(check1), 15);
        toIntArray(Code93Tables.PATTERNS[check2], widths);
        pos += appendPattern(result, pos, widths);

        toIntArray(Code93Tables.PATTERNS[47], widths);
        pos += appendPattern(result, pos, widths);

        result[pos] = true;

        return result;
    }

    /**
     * Weights start at the rightmost character and reset to 1 after maxWeight. For "AB" with
     * maxWeight 2 or more, B (11) weighs 1 and A (10) weighs 2, giving 31 % 47 = 31.
     */
    public static int computeCheckDigit(String contents, int maxWeight) {
        int weight = 1;
        int total = 0;

        for (int i = contents.length() - 1; i >= 0; i--) {
            total += weight * "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%abcd*".indexOf(contents.charAt(i));
            if (++weight > maxWeight) {
                weight = 1;
            }
        }

        return total % 47;
    }

    /**
     * Unpacks the low 9 bits of pattern, most significant first, so bit 8 lands at index 0 and bit
     * 0 at index 8.
     */
    public static void toIntArray(int pattern, int[] toReturn) {
        for (int i = 0; i < 9; i++) {
            int temp = pattern & (1 << (8 - i));
            toReturn[i] = temp == 0 ? 0 : 1;
        }
    }

    public static int appendPattern(boolean[] target,
                                    int pos,
                                    int[] pattern) {
        for (int p : pattern) {
            target[pos++] = p != 0;
        }
        return 9;
    }
}
