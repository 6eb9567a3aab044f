/*
 * Rebuilds an IntentResult from a Parcel. readHeader gives the end position of the object, fields
 * are read up to it, and ensureEnd checks the stopping point. Fields 1 and 2 become the two ints
 * and field 3 the Intent; unknown fields are skipped, and absent ones keep 0 or null.
 */
package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class IntentPayloadCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validateObjectHeader = SafeParcelUtils.readHeader(parcel);
        int field1 = 0;
        int field2 = 0;
        Intent intent = null;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readInt = parcel.readInt();
            // The char cast keeps the low 16 bits of the field header as the field id.
            switch ((char) readInt) {
                case 1:
                    field1 = SafeParcelUtils.readInt(parcel, readInt);
                    break;
                case 2:
                    field2 = SafeParcelUtils.readInt(parcel, readInt);
                    break;
                case 3:
                    intent = SafeParcelUtils.readParcelable(parcel, readInt, Intent.CREATOR);
                    break;
                default:
                    SafeParcelUtils.skipField(parcel, readInt);
                    break;
            }
        }
        SafeParcelUtils.ensureEnd(parcel, validateObjectHeader);
        return new IntentResult(field1, field2, intent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new IntentResult[size];
    }
}
