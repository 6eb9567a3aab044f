/*
 * Pairs an API client key with a feature as a value object. Two pairs with equal fields compare
 * equal and hash alike, so they can serve as map or set keys.
 */
package unnamed;

import java.util.Arrays;

import com.google.android.gms.common.internal.Objects;

public final class KeyFeaturePair {
    public final ApiClientKey<?> key;
    public final ApiFeature feature;

    public final int hashCode() {
        // Hashes the same two fields that equals compares, which keeps hashCode consistent with
        // equals.
        return Arrays.hashCode(new Object[]{this.key, this.feature});
    }

    public final boolean equals(Object obj) {
        if (obj == null || !(obj instanceof KeyFeaturePair)) {
            return false;
        }
        KeyFeaturePair kf = (KeyFeaturePair) obj;
        return Objects.equal(this.key, kf.key) && Objects.equal(this.feature, kf.feature);
    }

    public KeyFeaturePair(ApiClientKey<?> key, ApiFeature feature) {
        this.key = key;
        this.feature = feature;
    }

    public final String toString() {
        ObjectStringHelper helper = new ObjectStringHelper(this);
        helper.add("key", key);
        helper.add("feature", feature);
        return helper.toString();
    }
}
