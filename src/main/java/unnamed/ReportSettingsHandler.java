/*
 * Settings callback that logs and skips reporting when the settings are null. With non-null
 * settings, it prepares the service host, processes the report queue on the given executor and
 * completes the startup task. In both cases it returns an already-completed task with a null
 * result.
 */
package unnamed;

import java.util.concurrent.Executor;

public class ReportSettingsHandler implements SettingsHandler {

  public final ReportController controller;
  public final Executor executor;

  public ReportSettingsHandler(ReportController controller, Executor executor) {
    this.controller = controller;
    this.executor = executor;
  }

  @Override
  public GmsTask handleSettings(Object settings) {
    if ((AppSettings) settings == null) {
      AppLogger.instance.log("Received null app settings, cannot send reports during app startup.");
    } else {
      ServiceHost.prepare(controller.parent.outer);
      controller.parent.outer.reportQueue.process(this.executor);
      controller.parent.outer.startupTask.complete((Void) null);
    }
    return GmsTask.fromResult((Object) null);
  }

}
