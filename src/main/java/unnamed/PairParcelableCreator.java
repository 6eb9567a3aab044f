/*
 * Rebuilds a PairParcelable from a parcel in the SafeParcelUtils header format: field 1 is read as
 * the text and field 2 as the number, and any other field is skipped. A field that is absent keeps
 * its default of null or 0.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class PairParcelableCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelUtils.readHeader(parcel);
		String text = null;
		int number = 0;

		while(parcel.dataPosition() < end) {
			int header = parcel.readInt();
			// The char cast keeps only the low 16 bits of the header as the field id.
			switch((char)header) {
				case 1:
					text = SafeParcelUtils.readString(parcel, header);
					break;
				case 2:
					number = SafeParcelUtils.readInt(parcel, header);
					break;
				default:
					SafeParcelUtils.skipUnknownField(parcel, header);
			}
		}

		SafeParcelUtils.finishHeader(parcel, end);
		return new PairParcelable(text, number);
	}

	@Override
	public final Object[] newArray(int size) {
		return new PairParcelable[size];
	}
}
