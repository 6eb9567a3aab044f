// Stand-in for a part of Firebase datatransport's Dagger components: a component built from the context.
package unnamed;

import android.content.Context;

/** A component built from the application context and its configuration. */
public final class ContextComponent {
  public final Context context;
  public final ComponentConfig config;

  public ContextComponent(Object context, Object config) {
    this.context = (Context) context;
    this.config = (ComponentConfig) config;
  }
}
