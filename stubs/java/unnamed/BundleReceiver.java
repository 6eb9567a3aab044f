// Stand-in for Play-services measurement's IBundleReceiver.
package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

/** Receives a result bundle (IBundleReceiver). */
public interface BundleReceiver {
  void receive(Bundle bundle) throws RemoteException;
}
