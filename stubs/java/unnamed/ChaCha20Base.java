// Stand-in for Tink's InsecureNonceChaCha20Base: the ChaCha20 stream cipher of RFC 8439.
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * The ChaCha20 stream cipher of RFC 8439 with the nonce size and initial state left to the
 * subclass (Tink's InsecureNonceChaCha20Base): block i of the key stream comes from the state for
 * initialCounter + i.
 */
public abstract class ChaCha20Base {
    public final int[] key;
    public final int initialCounter;

    public ChaCha20Base(byte[] key, int initialCounter) {
        if (key.length != 32) {
            throw new IllegalArgumentException("The key length in bytes must be 32.");
        }
        this.key = toIntArray(key);
        this.initialCounter = initialCounter;
    }

    public abstract int nonceSizeInBytes();

    /** The 16-word state for a nonce (as little-endian words) and a block counter. */
    public abstract int[] createInitialState(int[] nonce, int counter);

    /** Puts the constants "expand 32-byte k" in words 0-3 and the eight key words in 4-11. */
    public static void initState(int[] state, int[] key) {
        state[0] = 0x61707865;
        state[1] = 0x3320646e;
        state[2] = 0x79622d32;
        state[3] = 0x6b206574;
        System.arraycopy(key, 0, state, 4, 8);
    }

    /** The 20 rounds (ten column and diagonal double rounds), without adding the input back. */
    public static void applyRounds(int[] x) {
        for (int i = 0; i < 10; i++) {
            quarterRound(x, 0, 4, 8, 12);
            quarterRound(x, 1, 5, 9, 13);
            quarterRound(x, 2, 6, 10, 14);
            quarterRound(x, 3, 7, 11, 15);
            quarterRound(x, 0, 5, 10, 15);
            quarterRound(x, 1, 6, 11, 12);
            quarterRound(x, 2, 7, 8, 13);
            quarterRound(x, 3, 4, 9, 14);
        }
    }

    static void quarterRound(int[] x, int a, int b, int c, int d) {
        x[a] += x[b];
        x[d] = Integer.rotateLeft(x[d] ^ x[a], 16);
        x[c] += x[d];
        x[b] = Integer.rotateLeft(x[b] ^ x[c], 12);
        x[a] += x[b];
        x[d] = Integer.rotateLeft(x[d] ^ x[a], 8);
        x[c] += x[d];
        x[b] = Integer.rotateLeft(x[b] ^ x[c], 7);
    }

    /** One 64-byte block of key stream: the rounds over the state, plus the state. */
    public ByteBuffer chacha20Block(byte[] nonce, int counter) {
        int[] state = createInitialState(toIntArray(nonce), counter);
        int[] x = state.clone();
        applyRounds(x);
        for (int i = 0; i < 16; i++) {
            x[i] += state[i];
        }
        ByteBuffer block = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        block.asIntBuffer().put(x);
        return block;
    }

    /** XORs the input with the key stream; decrypting is the same operation. */
    public byte[] encrypt(byte[] nonce, byte[] input) {
        if (nonce.length != nonceSizeInBytes()) {
            throw new IllegalArgumentException("The nonce length (in bytes) must be " + nonceSizeInBytes());
        }
        byte[] output = new byte[input.length];
        for (int i = 0; i < input.length; i += 64) {
            ByteBuffer keyStream = chacha20Block(nonce, initialCounter + i / 64);
            for (int j = i; j < Math.min(i + 64, input.length); j++) {
                output[j] = (byte) (input[j] ^ keyStream.get(j - i));
            }
        }
        return output;
    }

    public byte[] decrypt(byte[] nonce, byte[] input) {
        return encrypt(nonce, input);
    }

    static int[] toIntArray(byte[] input) {
        IntBuffer words = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        int[] result = new int[words.remaining()];
        words.get(result);
        return result;
    }
}
