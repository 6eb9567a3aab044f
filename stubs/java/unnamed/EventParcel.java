// Stand-in for Play-services measurement's EventParcel.
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** An event sent to the measurement service. */
public final class EventParcel extends SafeParcelableBase {
  public static final Parcelable.Creator<EventParcel> CREATOR = new Parcelable.Creator<EventParcel>() {
    @Override
    public EventParcel createFromParcel(Parcel in) {
      return new EventParcel(in.readString(), in.readBundle(EventParcel.class.getClassLoader()), in.readString(), in.readLong());
    }

    @Override
    public EventParcel[] newArray(int size) {
      return new EventParcel[size];
    }
  };

  public final String name;
  public final Bundle params;
  public final String origin;
  public final long timestamp;

  public EventParcel(String name, Bundle params, String origin, long timestamp) {
    this.name = name;
    this.params = params;
    this.origin = origin;
    this.timestamp = timestamp;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(name);
    out.writeBundle(params);
    out.writeString(origin);
    out.writeLong(timestamp);
  }
}
