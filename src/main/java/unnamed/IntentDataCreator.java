/*
 * Rebuilds IntentData from a safe-parcel. It reads the object's end position and walks each field
 * header, keeping field 1 as an Intent and skipping unknown fields. It then checks that the parcel
 * stopped exactly at that end.
 */
package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class IntentDataCreator
  implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel paramParcel)
  {
    int i = SafeParcelUtils.readObjectEnd(paramParcel);
    Intent localIntent = null;
    while (paramParcel.dataPosition() < i)
    {
      int j = paramParcel.readInt();
      // The low 16 bits of the header hold the field id.
      switch (0xFFFF & j)
      {
      default: 
        SafeParcelUtils.skipField(paramParcel, j);
        break;
      case 1: 
        localIntent = (Intent)SafeParcelUtils.readParcelable(paramParcel, j, Intent.CREATOR);
      }
    }
      SafeParcelUtils.ensureAtEnd(paramParcel, i);

      return new IntentData(localIntent);
  }
  
  @Override
  public final Object[] newArray(int paramInt)
  {
    return new IntentData[paramInt];
  }
}
