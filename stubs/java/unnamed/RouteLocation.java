// Stand-in for the location part of an outside library's saved route (unidentified library);
// SavedRoute writes and reads it as a Parcelable.
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class RouteLocation implements Parcelable {
    public double latitude;
    public double longitude;

    public RouteLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Creator<RouteLocation> CREATOR = new Creator<RouteLocation>() {
        @Override
        public RouteLocation createFromParcel(Parcel in) {
            return new RouteLocation(in.readDouble(), in.readDouble());
        }

        @Override
        public RouteLocation[] newArray(int size) {
            return new RouteLocation[size];
        }
    };
}
