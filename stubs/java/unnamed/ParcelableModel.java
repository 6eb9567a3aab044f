// Stand-in for the Facebook SDK's ShareModel: share content that travels as a Parcelable
// (base of MediaContent).
package unnamed;

import android.os.Parcelable;

public interface ParcelableModel extends Parcelable {
}
