// Stand-in for Play-services measurement's feature switches.
package unnamed;

/** Feature switches of the measurement service. */
public interface FeatureSource {
  boolean isMaybeLogErrorEnabled();

  boolean isAlwaysOn();
}
