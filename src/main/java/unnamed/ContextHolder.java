/*
 * Keeps the application Context of the given context, failing through Checks.checkNotNull if
 * either the given context or its application context is null.
 */
package unnamed;

import android.content.Context;

public final class ContextHolder {

  public final Context context;

  public ContextHolder(Context context) {
    Checks.checkNotNull((Object) context);
    Context applicationContext = context.getApplicationContext();
    Checks.checkNotNull((Object) applicationContext);
    this.context = applicationContext;
  }
}
