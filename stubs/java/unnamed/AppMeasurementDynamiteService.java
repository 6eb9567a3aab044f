// Stand-in for Play-services measurement's AppMeasurementDynamiteService: the service the SDK loads.
package unnamed;

/** The measurement service loaded by the SDK; a is the runtime it answers from. */
public class AppMeasurementDynamiteService {
  public MeasurementHost a;
}
