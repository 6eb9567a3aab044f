/*
 * Holds media content state in a single Bundle, which is either copied from a Builder or read from
 * a Parcel, and is written back as that same single Bundle.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;

/**
 * Base class for photo or video media content, backed by a Bundle.
 */
public abstract class MediaContent implements ParcelableModel {
    public final Bundle extras;

    public MediaContent(Builder builder) {
        // Copies the builder's bundle so that later changes to the builder leave this content
        // unchanged.
        this.extras = new Bundle(builder.extras);
    }

    public MediaContent(Parcel in) {
        this.extras = in.readBundle();
    }

    public abstract MediaType getMediaType();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeBundle(this.extras);
    }

    public enum MediaType {
        PHOTO,
        VIDEO
    }

    public static abstract class Builder {
        public Bundle extras = new Bundle();
    }
}
