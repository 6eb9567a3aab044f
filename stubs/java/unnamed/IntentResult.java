// Stand-in for a Play-services SafeParcelable holding two ints and an Intent.
package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/** Two ints and an Intent as SafeParcelable fields 1 to 3. */
public final class IntentResult extends SafeParcelableBase {
  public static final Parcelable.Creator<IntentResult> CREATOR = new IntentPayloadCreator();
  public final int first;
  public final int second;
  public final Intent intent;

  public IntentResult(int first, int second, Intent intent) {
    this.first = first;
    this.second = second;
    this.intent = intent;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    int header = SafeParcelUtils.beginObjectHeader(parcel);
    SafeParcelUtils.writeInt(parcel, 1, first);
    SafeParcelUtils.writeInt(parcel, 2, second);
    SafeParcelUtils.writeParcelable(parcel, 3, intent, flags);
    SafeParcelUtils.finishObjectHeader(parcel, header);
  }
}
