/*
 * Callback contract that receives a string together with an Android Bundle.
 */
package unnamed;

import android.os.Bundle;

public interface BundleCallback {
    void deliverResult(String str, Bundle bundle);
}
