/*
 * Sets up the 96-bit-nonce ChaCha20 variant on top of ChaCha20Base. The 16-word state is filled by
 * ChaCha20Base.initState from the key, then the block counter goes into word 12 and the three
 * nonce words into words 13 to 15.
 */
package unnamed;

public class ChaCha20Engine extends ChaCha20Base {
    public ChaCha20Engine(byte[] key, int initialCounter) {
        super(key, initialCounter);
    }

    @Override
    public int nonceSizeInBytes() {
        return 12;
    }

    @Override
    public int[] createInitialState(int[] nonceWords, int counter) {
        if (nonceWords.length != 3) {
            // Reports the size in bits: a two-word nonce gives the message for a 64-bit nonce.
            throw new IllegalArgumentException(String.format("ChaCha20 uses 96-bit nonces, but got a %d-bit nonce", new Object[]{Integer.valueOf(nonceWords.length * 32)}));
        }
        int[] engineState = new int[16];
        ChaCha20Base.initState(engineState, key);
        engineState[12] = counter;
        System.arraycopy(nonceWords, 0, engineState, 13, nonceWords.length);
        return engineState;
    }
}
