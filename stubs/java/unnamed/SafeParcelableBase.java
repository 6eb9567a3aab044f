// Stand-in for Play services' AbstractSafeParcelable.
package unnamed;

import android.os.Parcelable;

/** Base of the SafeParcelable classes. */
public abstract class SafeParcelableBase implements Parcelable {
  @Override
  public int describeContents() {
    return 0;
  }
}
