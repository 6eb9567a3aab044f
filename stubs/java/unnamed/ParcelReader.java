// Stand-in for Play services' AIDL parcel reader.
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** Reads AIDL arguments: a parcelable is an int (0 = null) and then its data; a boolean is an int. */
public final class ParcelReader {
  private ParcelReader() {}

  public static <T extends Parcelable> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
    return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
  }

  public static boolean readBoolean(Parcel parcel) {
    return parcel.readInt() != 0;
  }
}
