// Stand-in for a part of Play-services measurement: an event to send, name and parameters.
package unnamed;

import android.os.Bundle;

/** An event to send: name and parameters. */
public final class EventDetails {
  public final String name;
  public final Bundle params;

  public EventDetails(String name, Bundle params) {
    this.name = name;
    this.params = params;
  }
}
