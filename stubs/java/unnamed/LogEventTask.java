// Stand-in for a part of Play-services measurement: logs an error event (_err) on the worker.
package unnamed;

import android.os.Bundle;

/** Logs an error event (_err) for an app on the worker. */
public final class LogEventTask implements Runnable {
  public final AppEventLogger logger;
  public final String appId;
  public final Bundle params;

  public LogEventTask(AppEventLogger logger, String appId, Bundle params) {
    this.logger = logger;
    this.appId = appId;
    this.params = params;
  }

  @Override
  public void run() {
    logger.owner.host.events().logEvent("auto", "_err", params);
  }
}
