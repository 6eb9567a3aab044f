// Stand-in for a part of Play-services measurement: the base of the runtime's components.
package unnamed;

/** A part of the measurement runtime; app and host are the runtime it belongs to. */
public abstract class BaseComponent {
  public final MeasurementHost app;
  public final MeasurementHost host;
  private boolean initialized;

  public BaseComponent(MeasurementHost host) {
    this.app = host;
    this.host = host;
  }

  public BaseComponent(AppInstanceIdProvider provider) {
    this(provider.host);
  }

  /** Whether initialize() must run before the component is used. */
  public boolean needsInit() {
    return false;
  }

  public final void initialize() {
    if (initialized) {
      throw new IllegalStateException("Can't initialize twice");
    }
    initialized = true;
  }

  public final void checkInitialized() {
    if (!initialized && needsInit()) {
      throw new IllegalStateException("Not initialized");
    }
  }

  public final void checkOnWorkerThread() {
    ThreadAsserts.check();
  }
}
