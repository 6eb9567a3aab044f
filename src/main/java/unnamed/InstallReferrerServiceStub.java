/*
 * asInterface returns the in-process implementation when the binder has one registered under the
 * interface descriptor, and otherwise wraps the remote binder in a proxy.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public abstract class InstallReferrerServiceStub extends BaseBinder implements InstallReferrerService {

    protected InstallReferrerServiceStub() {
        super(null);
    }

    public static InstallReferrerService asInterface(IBinder iBinder) {
        // Binder returns a local interface only when the service object lives in this process.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
        if (queryLocalInterface instanceof InstallReferrerService) {
            return (InstallReferrerService) queryLocalInterface;
        }
        return new InstallReferrerServiceProxy(iBinder);
    }
}
