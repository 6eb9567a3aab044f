// Stand-in for ZXing's BitArray as the Aztec encoder writes it: bits collected most significant first.
package unnamed;

import java.util.BitSet;

/** Collects bits in order; each value is written most significant bit first. */
public final class BitWriter {
    private final BitSet bits = new BitSet();
    private int size;

    public void write(int value, int numBits) {
        if (numBits < 0 || numBits > 32) {
            throw new IllegalArgumentException("Num bits must be between 0 and 32");
        }
        for (int i = numBits - 1; i >= 0; i--) {
            bits.set(size++, ((value >> i) & 1) != 0);
        }
    }

    public int size() {
        return size;
    }

    public boolean get(int index) {
        return bits.get(index);
    }
}
