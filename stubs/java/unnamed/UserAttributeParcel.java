// Stand-in for Play-services measurement's UserAttributeParcel.
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** A user property as the measurement service stores it. */
public final class UserAttributeParcel extends SafeParcelableBase {
  public static final Parcelable.Creator<UserAttributeParcel> CREATOR = new Parcelable.Creator<UserAttributeParcel>() {
    @Override
    public UserAttributeParcel createFromParcel(Parcel in) {
      return new UserAttributeParcel(in.readString(), in.readString(), in.readString(), in.readLong());
    }

    @Override
    public UserAttributeParcel[] newArray(int size) {
      return new UserAttributeParcel[size];
    }
  };

  public final String name;
  public final String value;
  public final String origin;
  public final long timestamp;

  public UserAttributeParcel(String name, String value, String origin, long timestamp) {
    this.name = name;
    this.value = value;
    this.origin = origin;
    this.timestamp = timestamp;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Values are written one after another with no SafeParcel header or field ids, unlike the real
    // parcel, which also holds long and double values.
    out.writeString(name);
    out.writeString(value);
    out.writeString(origin);
    out.writeLong(timestamp);
  }
}
