// Stand-in for a Play-services SafeParcelable holding a string list and a string.
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/** A string list (field 1) and a string (field 2) as a SafeParcelable. */
public final class StringListParcel extends SafeParcelableBase {
  public static final Parcelable.Creator<StringListParcel> CREATOR = new StringListParcelCreator();
  public final ArrayList<String> list;
  public final String value;

  public StringListParcel(ArrayList<String> list, String value) {
    this.list = list;
    this.value = value;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    int header = SafeParcelUtils.beginObjectHeader(parcel);
    SafeParcelUtils.writeStringList(parcel, 1, list);
    SafeParcelUtils.writeString(parcel, 2, value, false);
    SafeParcelUtils.finishObjectHeader(parcel, header);
  }
}
