// Stand-in for Play-services measurement's bundle receiver that waits for one result (obfuscated name).
package unnamed;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Receives one result bundle; the caller waits for it a limited time (obfuscated name). */
public final class ep0 implements BundleReceiver {
  private final CountDownLatch done = new CountDownLatch(1);
  private volatile Bundle result;

  @Override
  public void receive(Bundle bundle) {
    result = bundle;
    done.countDown();
  }

  /** The bundle, or null if none came within the timeout. */
  public Bundle b(long timeoutMillis) {
    try {
      done.await(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return result;
  }

  /** The string result, or null. */
  public String a(long timeoutMillis) {
    Bundle bundle = b(timeoutMillis);
    return bundle == null ? null : bundle.getString("r");
  }

  /** The result "r" of the bundle if it has the type, else null. */
  public static <T> T a(Bundle bundle, Class<T> type) {
    Object value = bundle == null ? null : bundle.get("r");
    return type.isInstance(value) ? type.cast(value) : null;
  }
}
