// Stand-in for the Play Install Referrer library's IGetInstallReferrerService proxy.
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** Calls the install referrer service in the Play Store process through its binder. */
public final class InstallReferrerServiceProxy implements InstallReferrerService {
  public final IBinder binder;

  public InstallReferrerServiceProxy(IBinder binder) {
    this.binder = binder;
  }

  @Override
  public IBinder asBinder() {
    return binder;
  }

  @Override
  public Bundle getInstallReferrer(Bundle request) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
      // A null request throws here, while generated AIDL proxies write a 0 marker for a null
      // Bundle instead.
      data.writeInt(1);
      request.writeToParcel(data, 0);
      binder.transact(1, data, reply, 0);
      reply.readException();
      return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
    } finally {
      data.recycle();
      reply.recycle();
    }
  }
}
