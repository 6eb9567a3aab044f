package unnamed;

/** The measurement SDK as other SDKs see it: its event stream. */
public final class MeasurementClient {
  public final EventSource events = new EventSource();
}
