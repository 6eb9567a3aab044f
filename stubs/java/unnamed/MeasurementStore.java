// Stand-in for Play-services measurement's values kept between calls.
package unnamed;

/** Values measurement keeps between calls. */
public final class MeasurementStore {
  public final Value<Boolean> activeFlag = new Value<>();
  public final Value<String> appInstanceIdStore = new Value<>();
  public final Value<String> appInstanceIdField = new Value<>();
  public final Value<Long> lastEngagementTime = new Value<>();
  public volatile ConsentChecker policy = ConsentChecker.parse(null);

  /** The stored consent settings. */
  public ConsentChecker getPolicy() {
    return policy;
  }

  /** One stored value; set and store are the same. */
  public static final class Value<T> {
    private volatile T value;

    public void set(T newValue) {
      value = newValue;
    }

    public void store(T newValue) {
      value = newValue;
    }

    public T get() {
      return value;
    }
  }
}
