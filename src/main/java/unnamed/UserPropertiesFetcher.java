/*
 * Asks the connected remote service for the user properties that match origin and name, and
 * converts them into a Bundle. Through the app's callbacks the listener always receives a Bundle,
 * because delivery sits in finally. The Bundle is empty when there is no connection or the remote
 * call throws. Only RemoteException is caught; other failures still deliver before they propagate.
 */
package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.List;

public final class UserPropertiesFetcher implements Runnable {
   public final SessionManager service;
   public final String origin;
   public final String name;
   public final AnalyticsEvent params;
   public final boolean includeInternal;
   public final UserPropertyListener listener;

   public UserPropertiesFetcher(SessionManager service, String origin, String name, AnalyticsEvent params, boolean includeInternal, UserPropertyListener listener) {
      this.service = service;
      this.origin = origin;
      this.name = name;
      this.params = params;
      this.includeInternal = includeInternal;
      this.listener = listener;
   }

   @Override
   public final void run() {
      Bundle result = new Bundle();

      try {
         RemoteService remote = this.service.service;
         // Returning here still runs finally, so the listener gets the empty Bundle.
         if (remote == null) {
            this.service.app.getLogger().errorLog.log("Failed to get user properties; not connected to service", this.origin, this.name);
            return;
         }

         Checks.validate(this.params);
         List<UserProperty> properties = remote.fetchUserProperties(this.origin, this.name, this.includeInternal, this.params);
         Bundle collected = new Bundle();
         if (properties != null) {
            // Each property is stored once, preferring a string over a long over a double. A
            // property with all three null is left out, and a repeated name overwrites the earlier
            // value.
            for (UserProperty property : properties) {
               String value = property.value;
               if (value != null) {
                  collected.putString(property.name, value);
               } else {
                  Long longValue = property.longValue;
                  if (longValue != null) {
                     collected.putLong(property.name, longValue);
                  } else {
                     Double doubleValue = property.doubleValue;
                     if (doubleValue != null) {
                        collected.putDouble(property.name, doubleValue);
                     }
                  }
               }
            }
         }

         // The collected values are delivered even if the refresh fails
         result = collected;
         this.service.refresh();
      } catch (RemoteException e) {
         this.service.app.getLogger().errorLog.log("Failed to get user properties; remote exception", this.origin, e);
      } finally {
         this.service.app.getCallbacks().deliver(this.listener, result);
      }
   }
}
