// Stand-in for Play-services measurement's count settings.
package unnamed;

/** Count settings of measurement. */
public interface MeasurementConfig {
  long getCount();

  long getDefaultCount();

  long getMaxCount();
}
