/*
 * Wraps a Resources object and stores each non-null drawable it loads in DrawableCache under the
 * context and resource id. The context is held weakly, so the cache is skipped once that context
 * is collected.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

/**
 * A Resources wrapper that hands every loaded drawable to the DrawableCache.
 */
public class CachingResources extends ResourcesWrapper {

  public final WeakReference<Context> contextRef;

  public CachingResources(Context base, Resources res) {
    super(res);
    contextRef = new WeakReference<>(base);
  }

  @Override
  public Drawable getDrawable(int id) {
    Drawable d = this.resources.getDrawable(id);
    Context c = contextRef.get();
    if (d != null && c != null) {
      DrawableCache.getInstance().put(c, id, d);
    }
    return d;
  }
}
