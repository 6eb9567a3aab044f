/*
 * Rebuilds a StringListParcel from a parcel. The object header fixes the end position, and fields
 * are read by id until then. Id 1 is read as a string list, id 2 as a string, and any other id is
 * skipped.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class StringListParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelUtils.validateObjectHeader(parcel);
        ArrayList<String> arrayList = null;
        String str = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // the low 16 bits of the header hold the field id
            switch ((char) header) {
                case 1:
                    arrayList = SafeParcelUtils.createStringList(parcel, header);
                    break;
                case 2:
                    str = SafeParcelUtils.createString(parcel, header);
                    break;
                default:
                    SafeParcelUtils.skipUnknownField(parcel, header);
                    break;
            }
        }
        // A field absent from the parcel is passed to the constructor as null.
        SafeParcelUtils.ensureAtEnd(parcel, end);
        return new StringListParcel(arrayList, str);
    }

    @Override
    public final Object[] newArray(int i) {
        // Returns an array of the given length whose entries are all null.
        return new StringListParcel[i];
    }
}
