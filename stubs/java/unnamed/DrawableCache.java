// Stand-in for AppCompat's drawable manager (ResourceManagerInternal) as CachingResources uses it:
// remembers, per context, the drawables loaded for each resource id.
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import java.util.WeakHashMap;

public final class DrawableCache {
    private static final DrawableCache INSTANCE = new DrawableCache();

    private final WeakHashMap<Context, SparseArray<Drawable.ConstantState>> states = new WeakHashMap<>();

    public static DrawableCache getInstance() {
        return INSTANCE;
    }

    /** Keeps the drawable's constant state, so later copies for id can share it. */
    public synchronized void put(Context context, int id, Drawable drawable) {
        Drawable.ConstantState state = drawable.getConstantState();
        if (state == null) {
            return;
        }
        SparseArray<Drawable.ConstantState> forContext = states.get(context);
        if (forContext == null) {
            forContext = new SparseArray<>();
            states.put(context, forContext);
        }
        // The state is held strongly here, unlike AppCompat's drawable cache, which keeps weak
        // references to constant states.
        forContext.put(id, state);
    }
}
