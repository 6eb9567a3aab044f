/*
 * Completes with no value when the response Bundle carries "ack" set to true. Any other response,
 * including one without the key, fails the request with code 4.
 */
package unnamed;

import android.os.Bundle;

public final class OneWayRequest extends Request2<Void> {
   public OneWayRequest(int requestId, Bundle data) {
      super(requestId, 2, data);
   }

   @Override
   public final boolean isOneWay() {
      return true;
   }

   @Override
   public final void handleResponse(Bundle response) {
      if(response.getBoolean("ack", false)) {
         this.complete((Void)null);
      } else {
         this.fail(new RequestFailure(4, "Invalid response to one way request"));
      }
   }
}
