// Stand-in for a part of Play-services measurement: hands results back to the caller's receivers.
package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

/** Hands results back to the caller's receivers, under the key "r". */
public final class ResultSender {
  private final MeasurementLog log;

  public ResultSender(MeasurementLog log) {
    this.log = log;
  }

  public void deliver(BundleReceiver receiver, Bundle bundle) {
    try {
      receiver.receive(bundle);
    } catch (RemoteException e) {
      log.warning.log("Error returning bundle value to wrapper", e);
    }
  }

  public void sendResult(BundleReceiver receiver, String value) {
    Bundle bundle = new Bundle();
    bundle.putString("r", value);
    deliver(receiver, bundle);
  }

  public void a(gr0 receiver, byte[] value) {
    Bundle bundle = new Bundle();
    bundle.putByteArray("r", value);
    deliver(receiver, bundle);
  }
}
