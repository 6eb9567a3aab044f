// Stand-in for a part of Play-services measurement: sends a screen to the service.
package unnamed;

import android.os.RemoteException;

/** Sends a screen (null: none) to the measurement service. */
public final class SessionTask implements Runnable {
  public final ScreenSession session;
  public final SessionInfo info;

  public SessionTask(ScreenSession session, SessionInfo info) {
    this.session = session;
    this.info = info;
  }

  @Override
  public void run() {
    RemoteService remote = session.service;
    if (remote == null) {
      session.host.log().error.write("Failed to send current screen to service");
      return;
    }
    String packageName = session.host.context.getPackageName();
    try {
      if (info == null) {
        remote.setCurrentScreen(0L, null, null, packageName);
      } else {
        remote.setCurrentScreen(info.screenId, info.name, info.id, packageName);
      }
    } catch (RemoteException e) {
      session.host.log().error.write("Failed to send current screen to the service", e);
    }
  }
}
