// Stand-in for Play-services measurement's runtime: context, config, clock, log, store, worker, events.
package unnamed;

import android.content.Context;

/**
 * The measurement runtime that the measurement fragments reach through their owners (as app, host,
 * measurement or runtime): context, config, clock, log, stored values, worker, events and screens.
 */
public class MeasurementHost {
  public final Context context;
  public final ConfigSettings config = new ConfigSettings();
  public final DeviceClock clock = new DeviceClock();
  public final MeasurementLog logger = new MeasurementLog();
  public final MeasurementStore store = new MeasurementStore();
  public final MeasurementScheduler scheduler = new MeasurementScheduler();
  public final ResultSender callbacks = new ResultSender(logger);
  public final EventSource eventSource = new EventSource();
  public final SessionController screens = new SessionController(this);
  public final ScreenSession session = new ScreenSession(this);
  public volatile boolean enabled = true;

  public MeasurementHost(Context context) {
    this.context = context;
  }

  public MeasurementLog getLogger() {
    return logger;
  }

  public MeasurementLog log() {
    return logger;
  }

  public MeasurementLog getLog() {
    return logger;
  }

  public MeasurementLog a() {
    return logger;
  }

  public MeasurementStore storage() {
    return store;
  }

  public MeasurementStore getStorage() {
    return store;
  }

  public MeasurementStore getSettings() {
    return store;
  }

  public MeasurementStore prefs() {
    return store;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public SessionController screenTracker() {
    return screens;
  }

  public EventSource events() {
    return eventSource;
  }

  public ResultSender getCallbacks() {
    return callbacks;
  }

  public ResultSender utils() {
    return callbacks;
  }

  public ResultSender p() {
    return callbacks;
  }

  public MeasurementScheduler getScheduler() {
    return scheduler;
  }

  public ScreenSession getSession() {
    return session;
  }

  /** The stored app instance id. */
  public String currentValue() {
    return store.appInstanceIdStore.get();
  }
}
