/*
 * Sends events with a known app id to a background task through the owner's scheduler, and logs an
 * error instead when the id is missing.
 */
package unnamed;

import android.os.Bundle;
import android.text.TextUtils;

public final class AppEventLogger implements EventLogger {
   public final AppInstanceIdProvider owner;

   public AppEventLogger(AppInstanceIdProvider owner) {
      this.owner = owner;
   }

   @Override
   public final void logEvent(String appId, Bundle params) {
      // TextUtils.isEmpty is also true for null, so a missing appId drops the event after one
      // error line and schedules no task.
      if(TextUtils.isEmpty(appId)) {
         this.owner.runtime.getLogger().error.log("AppId not known when logging error event");
      } else {
         this.owner.getScheduler().runOnWorker(new LogEventTask(this, appId, params));
      }
   }
}
