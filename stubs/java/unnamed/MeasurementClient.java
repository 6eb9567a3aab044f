// Stand-in for Play-services measurement's client as other SDKs see it.
package unnamed;

/** The measurement SDK as other SDKs see it: its event stream. */
public final class MeasurementClient {
  public final EventSource events = new EventSource();
}
