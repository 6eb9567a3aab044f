/*
 * Holds either a value with its cache entry or a Volley error, set by the two constructors.
 * intermediate starts false and can be changed after construction.
 */
package unnamed;

import com.android.volley.Cache;
import com.android.volley.VolleyError;

public class Result2<T> {
    public final T value;
    public final Cache.Entry meta;
    public final VolleyError error;
    public boolean intermediate = false;

    public interface ErrorCallback {
        void onError(VolleyError errorCallback);
    }

    public interface ResultCallback<T> {
        void onResult(T value);
    }

    public Result2(T value, Cache.Entry meta) {
        this.value = value;
        this.meta = meta;
        this.error = null;
    }

    public Result2(VolleyError error) {
        this.value = null;
        this.meta = null;
        this.error = error;
    }
}
