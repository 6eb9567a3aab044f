package unnamed;

import android.os.Bundle;

/** Runnable which logs an event with its extras when it is called. */
public class EventRunnable implements Runnable {

  public final String action;

  public final Bundle extras;

  /**
   * The request parameter is not stored; only action and params are kept.
   */
  public EventRunnable(EventFactory.EventRequest request, String action, Bundle params) {

    this.action = action;
    this.extras = params;
  }

  @Override
  public void run() {
    // Looks up the logger singleton at run time, not at construction.
    AppEventsLogger.getInstance(AppContext.get()).eventLogger.logEvent(action, extras);

  }
}
