package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import net.gotev.uploadservice.UploadService;

/**
 * Information about an upload task, passed as the extra of the intent created by
 * {@link #createIntent()}.
 */
public class UploadInfo implements Parcelable {

    /**
     * The constant order is part of the parcel format, because the status travels as its ordinal.
     */
    public enum Status {
        IN_PROGRESS,
        ERROR,
        COMPLETED,
        CANCELLED
    }

    /**
     * Current task status (one of {@link Status}).
     * It is written to the parcel as <code>status.ordinal()</code>.
     */
    public Status status;

    /**
     *  {@link java.lang.Exception} instance of the task, if any.
     */
    public Exception error;

    /**
     * Server response of the upload operation.
     */
    public UploadResponse response;

    /**
     *  {@link UploadInfo2} instance with the upload task details.
     */
    public UploadInfo2 request;

    public UploadInfo() {
    }

    /**
     * Reads fields back in exactly the order writeToParcel wrote them.
     */
    public static final Creator<UploadInfo> CREATOR = new Creator() {
        @Override public UploadInfo createFromParcel(Parcel in) {
            return new UploadInfo(in);
        }

        @Override public UploadInfo[] newArray(int size) {
            return new UploadInfo[size];
        }
    };

    private UploadInfo(Parcel in) {
        // An ordinal outside the Status range throws ArrayIndexOutOfBoundsException. Reordering or
        // removing constants breaks parcels written earlier.
        status = Status.values()[in.readInt()];
        // Null round-trips as null. A non-null error must be serializable for writeSerializable to
        // succeed.
        error = (Exception) in.readSerializable();
        response = in.readParcelable(UploadResponse.class.getClassLoader());
        request = in.readParcelable(UploadInfo2.class.getClassLoader());
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        // status must be non-null here, or ordinal() throws NullPointerException.
        dest.writeInt(status.ordinal());
        dest.writeSerializable(error);
        dest.writeParcelable(response, flags);
        dest.writeParcelable(request, flags);
    }

    /**
     * Creates an {@link Intent} with this object as the "broadcastData" extra.
     *
     * @return {@link Intent} object with the task information
     */
    public Intent createIntent() {
        // The intent action comes from UploadService.b(), so receivers have to filter on that same
        // value.
        final Intent intent = new Intent(UploadService.b());
        intent.putExtra("broadcastData", this);
        return intent;
    }



}
