// Stand-in for Play-services measurement's AppMetadata parcel: package, app version and consent.
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** The app a measurement call is for: package name, app version and consent settings. */
public final class AppMetadata extends SafeParcelableBase {
  public static final Parcelable.Creator<AppMetadata> CREATOR = new Parcelable.Creator<AppMetadata>() {
    @Override
    public AppMetadata createFromParcel(Parcel in) {
      return new AppMetadata(in.readString(), in.readString(), in.readString());
    }

    @Override
    public AppMetadata[] newArray(int size) {
      return new AppMetadata[size];
    }
  };

  public final String packageName;
  public final String appVersion;
  public final String consentSettings;

  public AppMetadata(String packageName, String appVersion, String consentSettings) {
    this.packageName = packageName;
    this.appVersion = appVersion;
    this.consentSettings = consentSettings;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Three bare strings go out in order, whereas a real SafeParcelable writes a header and an
    // id-tagged entry for each field.
    out.writeString(packageName);
    out.writeString(appVersion);
    out.writeString(consentSettings);
  }
}
