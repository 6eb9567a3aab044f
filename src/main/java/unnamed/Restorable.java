/*
 * Contract for objects that save their state to a Parcelable and restore it from one.
 */
package unnamed;

import android.os.Parcelable;

public interface Restorable {
    Parcelable save();

    void restore(Parcelable state);
}
