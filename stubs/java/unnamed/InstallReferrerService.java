// Stand-in for the Play Install Referrer library's IGetInstallReferrerService.
package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/** Play Store's install referrer service (IGetInstallReferrerService). */
public interface InstallReferrerService extends IInterface {
  Bundle getInstallReferrer(Bundle request) throws RemoteException;
}
