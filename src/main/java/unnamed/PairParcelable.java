/*
 * Writes a string label and an int code into a Parcel as numbered fields 1 and 2 inside one object
 * header; reading them back is left to ValueParcelCreator.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class PairParcelable extends SafeParcelableBase {
   public static final Parcelable.Creator<PairParcelable> CREATOR = new ValueParcelCreator();
   public final String label;
   public final int code;

   public PairParcelable(String label, int code) {
      this.label = label;
      this.code = code;
   }

   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      // finishObjectHeader needs the position returned here to close the object after both fields
      // are written.
      int header = SafeParcelUtils.beginObjectHeader(parcel);
      SafeParcelUtils.writeString(parcel, 1, this.label, false);
      int code = this.code;
      // header of field 2: four bytes long
      parcel.writeInt(262146);
      parcel.writeInt(code);
      SafeParcelUtils.finishObjectHeader(parcel, header);
   }
}
