// Stand-in for Play-services measurement's conditional user property parcel.
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** A user property set only once its trigger event happens. */
public final class ConditionalUserPropertyParcel extends SafeParcelableBase {
  public static final Parcelable.Creator<ConditionalUserPropertyParcel> CREATOR = new Parcelable.Creator<ConditionalUserPropertyParcel>() {
    @Override
    public ConditionalUserPropertyParcel createFromParcel(Parcel in) {
      return new ConditionalUserPropertyParcel(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public ConditionalUserPropertyParcel[] newArray(int size) {
      return new ConditionalUserPropertyParcel[size];
    }
  };

  public final String appId;
  public final String origin;
  public final String name;
  public final String value;
  public final String triggerEventName;

  public ConditionalUserPropertyParcel(String appId, String origin, String name, String value, String triggerEventName) {
    this.appId = appId;
    this.origin = origin;
    this.name = name;
    this.value = value;
    this.triggerEventName = triggerEventName;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Five bare strings go out in order, whereas a real SafeParcelable writes a header and an
    // id-tagged entry for each field.
    out.writeString(appId);
    out.writeString(origin);
    out.writeString(name);
    out.writeString(value);
    out.writeString(triggerEventName);
  }
}
