/*
 * Binder-side stub for the "my.taxiclient.IAdditionService" descriptor. onTransact checks the
 * caller's interface token for each known code and replies with an empty no-exception result. The
 * stub registers itself as the local implementation, so asBinder returns the object itself.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AdditionService2 extends IInterface {

	abstract class AdditionServiceStub extends Binder implements AdditionService2 {

		public AdditionServiceStub() {
			// Registering under the descriptor lets queryLocalInterface in the same process return
			// this object instead of a proxy.
			attachInterface(this, "my.taxiclient.IAdditionService");
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch(code) {
				case 1:
					// Case 1 expects seven ints after the token, read in the order the caller
					// wrote them.
					data.enforceInterface("my.taxiclient.IAdditionService");
					int _arg1111 = data.readInt();
					int _arg222 = data.readInt();
					int _arg333 = data.readInt();
					int _arg444 = data.readInt();
					int _arg555 = data.readInt();
					int _arg666 = data.readInt();
					int _arg777 = data.readInt();
					reply.writeNoException();
	            	return true;
				case 6:
					data.enforceInterface("my.taxiclient.IAdditionService");
					reply.writeNoException();
		            return true;
				case 2:
					data.enforceInterface("my.taxiclient.IAdditionService");
					reply.writeNoException();
		            return true;
				case 3:
					data.enforceInterface("my.taxiclient.IAdditionService");
					reply.writeNoException();
		            return true;
				case 4:
					data.enforceInterface("my.taxiclient.IAdditionService");
					reply.writeNoException();
		            return true;
				case 5:
					data.enforceInterface("my.taxiclient.IAdditionService");
					reply.writeNoException();
		            return true;
				// Descriptor queries are answered without a token check, and codes not listed here
				// fall through to Binder's default handling.
				case IBinder.INTERFACE_TRANSACTION:
					reply.writeString("my.taxiclient.IAdditionService");
					return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
		
	}

}
