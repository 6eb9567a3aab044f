/*
 * Binder interface whose Proxy only keeps a remote IBinder and returns it from asBinder, with no
 * calls of its own.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public interface RemoteCallback extends IInterface {
    class Proxy implements RemoteCallback {
        public final IBinder binder;

        @Override
        public IBinder asBinder() {
            return binder;
        }

        public Proxy(IBinder binder) {
            this.binder = binder;
        }
    }
}
