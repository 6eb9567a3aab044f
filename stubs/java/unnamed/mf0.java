// Stand-in for Play-services measurement's SDK wrapper (obfuscated name).
package unnamed;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The measurement SDK wrapper (obfuscated name): c runs its calls in order, f counts locally made
 * event ids, h is the runtime events go to; the other fields are what the calls read and change.
 */
public class mf0 {
  public final Executor c;
  public long f;
  public final MeasurementHost h;
  public String gmpAppId;
  public final Bundle userProperties = new Bundle();
  public final ArrayList<Bundle> conditionalProperties = new ArrayList<>();
  public final Map<String, Long> adExposures = new HashMap<>();

  public mf0(Executor executor, MeasurementHost host) {
    this.c = executor;
    this.h = host;
  }

  /** Logs an event right away. */
  public void a(String origin, String name, Bundle params) {
    h.events().logEvent(origin, name, params);
  }

  /** A call run on c that answers its receiver under "r". */
  public abstract static class Call implements Runnable {
    public final mf0 m;
    public final ep0 receiver;

    protected Call(mf0 m, ep0 receiver) {
      this.m = m;
      this.receiver = receiver;
    }

    protected final SessionInfo screen() {
      return m.h.screenTracker().getScreen(true);
    }

    @SuppressWarnings("unchecked")
    protected final void reply(Object value) {
      Bundle bundle = new Bundle();
      if (value instanceof String) {
        bundle.putString("r", (String) value);
      } else if (value instanceof Long) {
        bundle.putLong("r", (Long) value);
      } else if (value instanceof Integer) {
        bundle.putInt("r", (Integer) value);
      } else if (value instanceof ArrayList) {
        bundle.putParcelableArrayList("r", (ArrayList<Bundle>) value);
      }
      receiver.receive(bundle);
    }
  }
}
