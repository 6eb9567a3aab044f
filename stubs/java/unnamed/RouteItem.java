// Stand-in for one stop of an outside library's saved route (unidentified library); SavedRoute
// keeps a list of them and parcels it with writeList/readList.
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class RouteItem implements Parcelable {
    public String title;
    public RouteLocation location;

    public RouteItem(String title, RouteLocation location) {
        this.title = title;
        this.location = location;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeParcelable(location, flags);
    }

    public static final Creator<RouteItem> CREATOR = new Creator<RouteItem>() {
        @Override
        public RouteItem createFromParcel(Parcel in) {
            return new RouteItem(in.readString(), in.readParcelable(RouteLocation.class.getClassLoader()));
        }

        @Override
        public RouteItem[] newArray(int size) {
            return new RouteItem[size];
        }
    };
}
