package unnamed;

/** Feature switches of the measurement service. */
public interface FeatureSource {
  boolean isMaybeLogErrorEnabled();

  boolean isAlwaysOn();
}
