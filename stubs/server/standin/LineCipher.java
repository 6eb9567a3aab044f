// Stand-in for the taxi service's servers (test double, not product code): the dispatch
// socket's line cipher, a copy of the app's unnamed.MessageCipher so both sides agree.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/GCM, key = first 16 bytes of SHA-256(password, UTF-8), a random 12-byte IV in front of the
 * ciphertext and its tag, the whole as one standard-Base64 line.
 */
final class LineCipher {
    private final String password;

    LineCipher(String password) {
        this.password = password;
    }

    private Cipher cipher(int mode, byte[] iv) throws Exception {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    String encrypt(String text) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        byte[] body = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, 12 + body.length);
        System.arraycopy(body, 0, out, 12, body.length);
        return Base64.getEncoder().encodeToString(out);
    }

    String decrypt(String line) throws Exception {
        byte[] in = Base64.getDecoder().decode(line.trim());
        return new String(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, 12)).doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
    }

    /** The registration API's password form: lower-case hex MD5 of the UTF-8 bytes. */
    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
