// Stand-in for android-upload-service's ServerResponse: the HTTP status and body the server sent
// back for an upload (UploadInfo parcels it).
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class UploadResponse implements Parcelable {
    public final int httpCode;
    public final byte[] body;

    public UploadResponse(int httpCode, byte[] body) {
        this.httpCode = httpCode;
        this.body = body != null ? body : new byte[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(httpCode);
        dest.writeByteArray(body);
    }

    public static final Creator<UploadResponse> CREATOR = new Creator<UploadResponse>() {
        @Override
        public UploadResponse createFromParcel(Parcel in) {
            return new UploadResponse(in.readInt(), in.createByteArray());
        }

        @Override
        public UploadResponse[] newArray(int size) {
            return new UploadResponse[size];
        }
    };
}
