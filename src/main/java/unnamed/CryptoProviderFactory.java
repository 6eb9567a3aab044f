/*
 * Creates JCA and JCE engine objects by algorithm name through one generic create method, with one
 * nested implementation per engine type: message digests, key-pair generators, key factories, key
 * agreements, signatures, MACs and ciphers. Each implementation follows the same rule. A null
 * provider uses the one-argument getInstance, which searches the installed providers in preference
 * order. A non-null provider restricts the lookup to that provider. Callers can hold a
 * CryptoProviderFactory<T> without depending on which engine class it builds.
 */
package unnamed;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

public interface CryptoProviderFactory<T> {
  /**
   * Returns a new engine instance for the algorithm. Failures surface as NoSuchAlgorithmException,
   * or as NoSuchPaddingException, which only the cipher variant declares.
   */
  T create(String algorithm, Provider provider) throws NoSuchAlgorithmException, NoSuchPaddingException;

  class MessageDigestFactory implements CryptoProviderFactory<MessageDigest> {
    @Override
    public MessageDigest create(String algorithm, Provider provider) throws NoSuchAlgorithmException {
      // Example: create("SHA-256", null) returns the digest from the first installed provider that
      // offers SHA-256. A given provider without that algorithm throws NoSuchAlgorithmException
      // rather than falling back to other providers.
      return provider == null ? MessageDigest.getInstance(algorithm) : MessageDigest.getInstance(algorithm, provider);
    }
  }

  class KeyPairGeneratorFactory implements CryptoProviderFactory<KeyPairGenerator> {
    @Override
    public KeyPairGenerator create(String algorithm, Provider provider) throws NoSuchAlgorithmException {
      return provider == null ? KeyPairGenerator.getInstance(algorithm) : KeyPairGenerator.getInstance(algorithm, provider);
    }
  }

  class KeyFactoryCreator implements CryptoProviderFactory<KeyFactory> {
    @Override
    public KeyFactory create(String algorithm, Provider provider) throws NoSuchAlgorithmException {
      return provider == null ? KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, provider);
    }
  }

  class KeyAgreementFactory implements CryptoProviderFactory<KeyAgreement> {
    @Override
    public KeyAgreement create(String algorithm, Provider provider) throws NoSuchAlgorithmException {
      return provider == null ? KeyAgreement.getInstance(algorithm) : KeyAgreement.getInstance(algorithm, provider);
    }
  }

  class SignatureFactory implements CryptoProviderFactory<Signature> {
    @Override
    public Signature create(String algorithm, Provider provider) throws NoSuchAlgorithmException {
      return provider == null ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, provider);
    }
  }

  class MacFactory implements CryptoProviderFactory<Mac> {
    @Override
    public Mac create(String algorithm, Provider provider) throws NoSuchAlgorithmException {
      return provider == null ? Mac.getInstance(algorithm) : Mac.getInstance(algorithm, provider);
    }
  }

  class CipherFactory implements CryptoProviderFactory<Cipher> {
    @Override
    public Cipher create(String algorithm, Provider provider) throws NoSuchAlgorithmException, NoSuchPaddingException {
      return provider == null ? Cipher.getInstance(algorithm) : Cipher.getInstance(algorithm, provider);
    }
  }
}
