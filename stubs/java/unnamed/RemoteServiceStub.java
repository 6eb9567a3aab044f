// Stand-in for firebase-iid's MessengerIpcClient service end: a Messenger on the bound binder.
package unnamed;

import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/** The service end of a connection: a Messenger on the bound binder. */
public final class RemoteServiceStub {
  public final Messenger messenger;

  public RemoteServiceStub(IBinder binder) throws RemoteException {
    String descriptor = binder.getInterfaceDescriptor();
    // Only an IMessenger binder is accepted here; firebase-iid also takes its IMessengerCompat
    // binder.
    if (!"android.os.IMessenger".equals(descriptor)) {
      throw new RemoteException("Invalid interface descriptor: " + descriptor);
    }
    this.messenger = new Messenger(binder);
  }

  public void send(Message message) throws RemoteException {
    messenger.send(message);
  }
}
