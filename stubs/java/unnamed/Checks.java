// Stand-in for Play services' Preconditions: the argument checks of the Play-services and Firebase code.
package unnamed;

import android.text.TextUtils;

/** Argument checks of the Play-services / Firebase fragments (Preconditions). */
public class Checks {
  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException("null reference");
    }
    return reference;
  }

  public static <T> T checkNotNull(T reference, Object message) {
    if (reference == null) {
      throw new NullPointerException(String.valueOf(message));
    }
    return reference;
  }

  public static String checkNotEmpty(String text) {
    return require(text, "Given String is empty or null");
  }

  public static String require(String text, Object message) {
    if (TextUtils.isEmpty(text)) {
      throw new IllegalArgumentException(String.valueOf(message));
    }
    return text;
  }

  public static <T> T verify(T reference) {
    return checkNotNull(reference);
  }

  public static <T> T validate(T reference) {
    return checkNotNull(reference);
  }
}
