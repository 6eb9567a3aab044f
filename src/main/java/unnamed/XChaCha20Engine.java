/*
 * Builds the XChaCha20 block state from a 192-bit nonce. The key and the first four nonce words go
 * through the ChaCha rounds to derive a subkey (the HChaCha20 step). The final state uses that
 * subkey, the block counter, a zero word and the last two nonce words.
 */
package unnamed;

import java.util.Arrays;

public class XChaCha20Engine extends ChaCha20Base {
    @Override
    public int[] createInitialState(int[] nonce, int counter) {
        if (nonce.length == 6) {
            int[] state = new int[16];
            int[] key = this.key;
            int[] subKeyState = new int[16];
            initState(subKeyState, key);
            subKeyState[12] = nonce[0];
            subKeyState[13] = nonce[1];
            subKeyState[14] = nonce[2];
            subKeyState[15] = nonce[3];
            applyRounds(subKeyState);
            // Derive the subkey from the first four nonce words
            subKeyState[4] = subKeyState[12];
            subKeyState[5] = subKeyState[13];
            subKeyState[6] = subKeyState[14];
            subKeyState[7] = subKeyState[15];
            // Words 4–7 now hold output words 12–15, so the first eight words are output words 0–3
            // and 12–15: the 256-bit subkey.
            int[] subKey = Arrays.copyOf(subKeyState, 8);
            initState(state, subKey);
            state[12] = counter;
            state[13] = 0;
            state[14] = nonce[4];
            state[15] = nonce[5];
            return state;
        }
        // The bit count is the word count times 32; for example, a 3-word nonce reports "got a
        // 96-bit nonce".
        throw new IllegalArgumentException(String.format("XChaCha20 uses 192-bit nonces, but got a %d-bit nonce", Integer.valueOf(nonce.length * 32)));
    }

    @Override
    public int nonceSizeInBytes() {
        // 24 bytes are six 32-bit words, which matches the length check.
        return 24;
    }

    public XChaCha20Engine(byte[] keyBytes, int initialCounter) {
        super(keyBytes, initialCounter);
    }
}
