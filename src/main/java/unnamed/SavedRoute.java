/*
 * Route record that Android can pass through a Parcel. writeToParcel and the private Parcel
 * constructor must handle the fields in the same order, and CREATOR is what the framework uses to
 * rebuild instances and arrays.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class SavedRoute implements Parcelable {

  public String title;
  public String address;
  public int version = 0;
  public boolean enabled = false;

  public RouteLocation location;

  public ArrayList<RouteItem> items = new ArrayList<>();

  private SavedRoute(Parcel parcel) {
    this.title = parcel.readString();
    this.address = parcel.readString();
    this.version = parcel.readInt();
    // The boolean travels as one byte, 1 for true and 0 for false.
    this.enabled = parcel.readByte() == 1;
    this.location = parcel.readParcelable(RouteLocation.class.getClassLoader());
    // readList appends into the items list created by the field initializer, which runs before
    // this constructor body.
    parcel.readList(this.items, RouteItem.class.getClassLoader());
  }

  public SavedRoute() {
    super();
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.title);
    dest.writeString(this.address);
    dest.writeInt(this.version);
    dest.writeByte((byte) (this.enabled ? 1 : 0));
    dest.writeParcelable(this.location, 0);
    dest.writeList(this.items);
  }

  public static final Creator<SavedRoute> CREATOR = new Creator() {
    public SavedRoute createFromParcel(Parcel in) {
      return new SavedRoute(in);
    }

    public SavedRoute[] newArray(int size) {
      return new SavedRoute[size];
    }
  };
}
