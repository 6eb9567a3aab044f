// Stand-in for ZXing's Data Matrix HighLevelEncoder helpers.
package unnamed;

/** Data Matrix high-level encoding helpers. Modes: 0 ASCII, 1 C40, 2 TEXT, 3 X12, 4 EDIFACT, 5 BASE256. */
public final class CircularIndex {
    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    public static boolean isExtendedAscii(char c) {
        return c >= 128 && c <= 255;
    }

    public static void illegalCharacter(char c) {
        String hex = Integer.toHexString(c);
        throw new IllegalArgumentException("Illegal character: " + c + " (0x" + "0000".substring(hex.length()) + hex + ')');
    }

    static boolean isX12TermSep(char c) {
        return c == '\r' || c == '*' || c == '>';
    }

    static boolean isNativeX12(char c) {
        return isX12TermSep(c) || c == ' ' || isDigit(c) || (c >= 'A' && c <= 'Z');
    }

    /**
     * The look-ahead test of ISO/IEC 16022 annex P: which mode should encode the message from
     * startPos on, coming from currentMode. Every mode's cost is counted in codewords (fractions
     * for the packed modes); after four characters a clearly cheaper mode wins, at the end of the
     * message the cheapest one does (ASCII on a tie).
     */
    public static int lookAheadTest(CharSequence msg, int startPos, int currentMode) {
        if (startPos >= msg.length()) {
            return currentMode;
        }
        float[] counts = currentMode == 0 ? new float[] {0, 1, 1, 1, 1, 1.25f} : new float[] {1, 2, 2, 2, 2, 2.25f};
        counts[currentMode] = 0;
        int[] n = new int[6];
        for (int processed = 0; ; ) {
            if (startPos + processed == msg.length()) {
                roundUp(counts, n);
                for (int mode : new int[] {5, 4, 2, 3}) {
                    if (n[mode] < minOther(n, mode)) {
                        return mode;
                    }
                }
                return n[0] <= minOther(n, 0) ? 0 : 1;
            }
            char c = msg.charAt(startPos + processed);
            processed++;
            boolean extended = isExtendedAscii(c);
            if (isDigit(c)) {
                counts[0] += 0.5f;
            } else {
                counts[0] = (float) Math.ceil(counts[0]) + (extended ? 2 : 1);
            }
            boolean c40 = c == ' ' || isDigit(c) || (c >= 'A' && c <= 'Z');
            boolean text = c == ' ' || isDigit(c) || (c >= 'a' && c <= 'z');
            counts[1] += c40 ? 2f / 3 : extended ? 8f / 3 : 4f / 3;
            counts[2] += text ? 2f / 3 : extended ? 8f / 3 : 4f / 3;
            counts[3] += isNativeX12(c) ? 2f / 3 : extended ? 13f / 3 : 10f / 3;
            counts[4] += c >= ' ' && c <= '^' ? 3f / 4 : extended ? 17f / 4 : 13f / 4;
            counts[5] += 1;
            if (processed < 4) {
                continue;
            }
            roundUp(counts, n);
            if (n[0] < minOther(n, 0)) {
                return 0;
            }
            if (n[5] + 1 < n[0] || n[5] + 1 <= Math.min(Math.min(n[1], n[2]), Math.min(n[3], n[4]))) {
                return 5;
            }
            for (int mode : new int[] {4, 2, 3}) {
                if (n[mode] + 1 < minOther(n, mode)) {
                    return mode;
                }
            }
            if (n[1] + 1 < Math.min(Math.min(n[0], n[5]), Math.min(n[4], n[2]))) {
                if (n[1] < n[3]) {
                    return 1;
                }
                if (n[1] == n[3]) {
                    // X12 wins if a terminator or separator comes before the first non-X12 character
                    for (int p = startPos + processed; p < msg.length(); p++) {
                        char tc = msg.charAt(p);
                        if (isX12TermSep(tc)) {
                            return 3;
                        }
                        if (!isNativeX12(tc)) {
                            break;
                        }
                    }
                    return 1;
                }
            }
        }
    }

    private static void roundUp(float[] counts, int[] n) {
        for (int i = 0; i < counts.length; i++) {
            n[i] = (int) Math.ceil(counts[i]);
        }
    }

    private static int minOther(int[] n, int mode) {
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < n.length; i++) {
            if (i != mode) {
                min = Math.min(min, n[i]);
            }
        }
        return min;
    }
}
