// Stand-in for android-upload-service's public UploadInfo: which upload it is and how far it got
// (UploadInfo, the library's BroadcastData, parcels it).
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class UploadInfo2 implements Parcelable {
    public final String uploadId;
    public long uploadedBytes;
    public long totalBytes;

    public UploadInfo2(String uploadId) {
        this.uploadId = uploadId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uploadId);
        dest.writeLong(uploadedBytes);
        dest.writeLong(totalBytes);
    }

    public static final Creator<UploadInfo2> CREATOR = new Creator<UploadInfo2>() {
        @Override
        public UploadInfo2 createFromParcel(Parcel in) {
            UploadInfo2 info = new UploadInfo2(in.readString());
            info.uploadedBytes = in.readLong();
            info.totalBytes = in.readLong();
            return info;
        }

        @Override
        public UploadInfo2[] newArray(int size) {
            return new UploadInfo2[size];
        }
    };
}
