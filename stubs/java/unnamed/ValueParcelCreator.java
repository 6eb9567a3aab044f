// Stand-in for a Play-services SafeParcelable Creator.
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** Typed Creator of PairParcelable; the reading is PairParcelableCreator's. */
public final class ValueParcelCreator implements Parcelable.Creator<PairParcelable> {
  private final PairParcelableCreator reader = new PairParcelableCreator();

  @Override
  public PairParcelable createFromParcel(Parcel parcel) {
    return (PairParcelable) reader.createFromParcel(parcel);
  }

  @Override
  public PairParcelable[] newArray(int size) {
    return new PairParcelable[size];
  }
}
