// Stand-in for Play-services measurement's digest helper for hashing ids.
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The digest used to hash ids; null if the platform has none. */
public final class HashHelper {
  private HashHelper() {}

  public static MessageDigest getDigest() {
    try {
      return MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
  }
}
