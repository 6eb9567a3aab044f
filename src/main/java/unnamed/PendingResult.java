/*
 * Declares an abstract generic holder for a Result type whose only member is a callback interface
 * that receives a Status.
 */
package unnamed;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public abstract class PendingResult<R extends Result> {

    // Callback that receives a Status.
    public interface ResultCallback {

        void onResult(Status status);
    }
}
