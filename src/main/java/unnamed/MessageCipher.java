/*
 * encrypt and decrypt share the private cipher factory, which derives the key again from the
 * stored password on every call. They differ only in the IV: encrypt uses fresh random bytes,
 * decrypt the first 12 decoded bytes.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The dispatch socket's line cipher, keyed by the driver's password: AES/GCM with the first 16
 * bytes of SHA-256(password) as key, a random 12-byte IV in front of the ciphertext and its tag,
 * the whole as one Base64 line. A null password, or a line another password encrypted, throws a
 * NullPointerException, which the message reader reports as a wrong password.
 */
public class MessageCipher {
    public final String password;

    public MessageCipher(String password) {
        this.password = password;
    }

    private Cipher cipher(int mode, byte[] iv) throws Exception {
        // The 32-byte digest is cut to 16 bytes, an AES-128 key; the same password always gives
        // the same key.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag: the output is 16 bytes longer than the UTF-8 text, so 5 bytes of text
        // become 12 + 5 + 16 = 33 bytes before Base64.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    public String encrypt(String text) throws Exception {
        byte[] iv = new byte[12];
        // A new IV for each message, because GCM must not reuse an IV under the same key.
        new SecureRandom().nextBytes(iv);
        byte[] body = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        // copyOf places the IV in a buffer of the full length, and arraycopy then fills bytes 12
        // onward with the ciphertext and tag.
        byte[] out = Arrays.copyOf(iv, 12 + body.length);
        System.arraycopy(body, 0, out, 12, body.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /**
     * Another name for encrypt, with the same output.
     */
    public String encode(String text) throws Exception {
        return encrypt(text);
    }

    public String decrypt(String line) throws Exception {
        // trim drops surrounding whitespace such as a trailing newline, which the Base64 decoder
        // would reject. Malformed Base64 throws IllegalArgumentException here, outside the try, so
        // it is not turned into the NullPointerException.
        byte[] in = Base64.getDecoder().decode(line.trim());
        try {
            // GCM checks the tag in doFinal, so an altered line fails here too instead of giving
            // garbled text.
            return new String(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, 12)).doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // a line that this password did not encrypt: the reader takes it as a wrong password
            throw new NullPointerException("not encrypted with this password");
        }
    }
}
