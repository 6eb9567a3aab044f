/*
 * Wraps an IBinder so that two wrappers are equal and hash alike exactly when their binders are,
 * which lets binders serve as map or set keys.
 */
package unnamed;

import android.os.IBinder;

public class BinderWrapper implements BinderIdentity {
    public final IBinder binder;

    public BinderWrapper(IBinder binder) {
        this.binder = binder;
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        return (obj instanceof BinderWrapper) && ((BinderWrapper) obj).binder.equals(this.binder);
    }

    @Override // java.lang.Object
    public int hashCode() {
        return this.binder.hashCode();
    }
}
