// Stand-in for a Play-services SafeParcelable holding an Intent.
package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/** An Intent as SafeParcelable field 1. */
public final class IntentData extends SafeParcelableBase {
  public static final Parcelable.Creator<IntentData> CREATOR = new IntentDataCreator();
  public final Intent intent;

  public IntentData(Intent intent) {
    this.intent = intent;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    int header = SafeParcelUtils.beginObjectHeader(parcel);
    SafeParcelUtils.writeParcelable(parcel, 1, intent, flags);
    SafeParcelUtils.finishObjectHeader(parcel, header);
  }
}
