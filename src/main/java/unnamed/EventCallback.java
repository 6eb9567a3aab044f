/*
 * Callback that receives an event name together with a Bundle of its extras.
 */
package unnamed;

import android.os.Bundle;

public interface EventCallback {

  void onEvent(String name, Bundle extras);
}
