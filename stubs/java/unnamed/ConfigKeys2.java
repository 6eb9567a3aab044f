// Stand-in for the phenotype content URIs of Play-services measurement's config namespaces.
package unnamed;

import android.net.Uri;

/** Phenotype content URIs of config namespaces. */
public final class ConfigKeys2 {
  private ConfigKeys2() {}

  public static Uri forPackage(String packageName) {
    return Uri.parse("content://com.google.android.gms.phenotype/" + Uri.encode(packageName));
  }

  public static Uri uriFor(String packageName) {
    return forPackage(packageName);
  }
}
