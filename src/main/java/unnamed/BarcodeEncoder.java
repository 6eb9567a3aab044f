package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import java.util.Map;

public abstract class BarcodeEncoder implements Writer {

    public int getDefaultMargin() {
        return 10;
    }

    public abstract boolean[] encodeContents(String contents);

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
            Map<EncodeHintType, ?> hints) {

        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Negative size is not allowed. Input: "
                + width + "x" + height);
        }

        int sidesMargin = getDefaultMargin();
        if (hints != null && hints.containsKey(EncodeHintType.MARGIN)) {
            // The MARGIN hint may be any object whose text parses as an int; anything else throws
            // NumberFormatException.
            sidesMargin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
        }
        boolean[] code = encodeContents(contents);
        // The margin is counted once in total, not per side. For example, 95 modules with margin
        // 10 need at least 105 pixels.
        int inputWidth = code.length + sidesMargin;
        
        width = Math.max(width, inputWidth);
        // A height of 0 becomes one row.
        height = Math.max(1, height);
        
        // Each module gets a whole number of pixels, and the leftover is split on both sides. For
        // example, width 300 with 95 modules and margin 10 gives multiple 2 and leftPadding
        // (300-190)/2 = 55.
        int multiple = width / inputWidth;
        int leftPadding = (width - (code.length * multiple)) / 2;

        BitMatrix output = new BitMatrix(width, height);
        for (int inputX = 0, outputX = leftPadding; inputX < code.length; inputX++, outputX += multiple) {
            if (code[inputX]) {
                output.setRegion(outputX, 0, multiple, height);
            }
        }
        return output;
    }

    /**
     *
     * @param target encode black/white pattern into this array
     * @param pos position to start encoding at in target
     * @param pattern lengths of black/white runs to encode
     * @param startColor start color - false for white, true for black
     * @return the number of elements added to target.
     */
    public static int appendPattern(boolean[] target, int pos, int[] pattern, boolean startColor) {
        // target needs room for the sum of the pattern lengths from pos on.
        boolean color = startColor;
        int numAdded = 0;
        for (int len : pattern) {
            for (int j = 0; j < len; j++) {
                target[pos] = color;
                pos++;
            }
            numAdded += len;
            color = !color; // flip color after each segment
        }
        return numAdded;
    }
}
