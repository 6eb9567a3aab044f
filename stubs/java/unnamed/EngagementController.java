// Stand-in for a part of Play-services measurement: the owner of the engagement tracker.
package unnamed;

/** Owner of the engagement tracker. */
public class EngagementController extends BaseComponent {
  public EngagementController(MeasurementHost host) {
    super(host);
  }

  public void checkThread() {
    checkOnWorkerThread();
  }

  public void checkState() {
    checkInitialized();
  }
}
