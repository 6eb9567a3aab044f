// Stand-in for Play-services measurement's API (obfuscated name).
package unnamed;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

/** The measurement API of the SDK (obfuscated names): user properties, screen, ids, ad exposure, conditional properties, events. */
public interface b01 {
  Map<String, Object> a(String origin, String prefix, boolean includeInternal);

  String b();

  void c(String adUnitId);

  String f();

  String g();

  long h();

  String a();

  int b(String origin);

  void a(String adUnitId);

  void a(Bundle conditionalProperty);

  void a(String name, String origin, Bundle params);

  List<Bundle> a(String origin, String prefix);

  void b(String origin, String name, Bundle params);
}
