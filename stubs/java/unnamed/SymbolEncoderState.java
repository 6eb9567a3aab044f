// Stand-in for ZXing's Data Matrix EncoderContext.
package unnamed;

/**
 * Where the Data Matrix encoders are: the message, the position in it, the codewords written so
 * far, the mode to switch to (-1: none) and the smallest symbol that holds the codewords.
 */
public final class SymbolEncoderState {
    public final String message;
    public final StringBuilder codewords;
    public int pos;
    public int newEncoding = -1;
    public SymbolInfo symbolInfo;

    public SymbolEncoderState(String message) {
        for (int i = 0; i < message.length(); i++) {
            if (message.charAt(i) > 255) {
                throw new IllegalArgumentException("Message contains characters outside ISO-8859-1 encoding.");
            }
        }
        this.message = message;
        this.codewords = new StringBuilder(message.length());
    }

    public char currentChar() {
        return message.charAt(pos);
    }

    /**
     * This counts to the very end of the message, unlike ZXing's EncoderContext, which stops short
     * of the characters set by setSkipAtEnd.
     */
    public boolean hasMoreCharacters() {
        return pos < message.length();
    }

    public int codewordCount() {
        return codewords.length();
    }

    public int getRemainingCount() {
        return message.length() - pos;
    }

    public void updateSymbolInfo() {
        updateSymbolInfo(codewordCount());
    }

    /** Picks a larger symbol when the current one cannot hold count data codewords. */
    public void updateSymbolInfo(int count) {
        if (symbolInfo == null || count > symbolInfo.dataCapacity) {
            symbolInfo = SymbolInfo.lookup(count);
        }
    }

    /** A square ECC 200 symbol size, known by how many data codewords it holds. */
    public static final class SymbolInfo {
        /**
         * Only square sizes are listed here, unlike ZXing's SymbolInfo, which also considers
         * rectangular symbols when no shape is forced and honours any minimum and maximum size set
         * on the context.
         */
        static final int[] CAPACITIES = {3, 5, 8, 12, 18, 22, 30, 36, 44, 62, 86, 114, 144, 174, 204, 280, 368,
            456, 576, 696, 816, 1050, 1304, 1558};
        public final int dataCapacity;

        SymbolInfo(int dataCapacity) {
            this.dataCapacity = dataCapacity;
        }

        public static SymbolInfo lookup(int count) {
            for (int capacity : CAPACITIES) {
                if (count <= capacity) {
                    return new SymbolInfo(capacity);
                }
            }
            throw new IllegalArgumentException("Can't find a symbol arrangement that matches the message. Data codewords: " + count);
        }
    }
}
