// Stand-in for a part of Firebase components: finds an id (for example an installation id).
package unnamed;

import android.content.Context;

/** Finds an id (for example an installation id) for the context. */
public interface IdResolver {
  String resolve(Context context);
}
