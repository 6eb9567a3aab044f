// Stand-in for AppCompat's package-private ResourcesWrapper: Resources that answer from the
// Resources they wrap (kept in resources). CachingResources extends it.
package unnamed;

import android.content.res.Resources;

/**
 * Overrides no getter, unlike AppCompat's, which forwards each call to the wrapped Resources.
 */
public class ResourcesWrapper extends Resources {
    public final Resources resources;

    public ResourcesWrapper(Resources resources) {
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
        this.resources = resources;
    }
}
