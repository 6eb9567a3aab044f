// Stand-in for ZXing's Aztec SimpleToken.
package unnamed;

/** A token of one value written in a fixed number of bits (a code word, latch or shift). */
public final class ValueToken extends Token {
    public final short value;
    public final short bitCount;

    public ValueToken(Token previous, int value, int bitCount) {
        super(previous);
        this.value = (short) value;
        this.bitCount = (short) bitCount;
    }

    @Override
    public void encode(BitWriter writer, byte[] text) {
        writer.write(value, bitCount);
    }

    @Override
    public String toString() {
        int v = (value & ((1 << bitCount) - 1)) | (1 << bitCount);
        return "<" + Integer.toBinaryString(v).substring(1) + ">";
    }
}
