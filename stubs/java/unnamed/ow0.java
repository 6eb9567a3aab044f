// Stand-in for Play-services measurement's service under its obfuscated name.
package unnamed;

import android.os.RemoteException;

/** The measurement service (obfuscated name): a encodes an event for an app into bytes. */
public interface ow0 {
  byte[] a(gt0 event, String appId) throws RemoteException;
}
