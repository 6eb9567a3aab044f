// Stand-in for a part of Play-services measurement: reads the count settings from the phenotype flags.
package unnamed;

/** Reads the count settings from the flags. */
public final class ConfigSource implements MeasurementConfig {
  @Override
  public long getCount() {
    return FlagRegistry.countFlag.get();
  }

  @Override
  public long getDefaultCount() {
    return FlagRegistry.defaultCountFlag.get();
  }

  @Override
  public long getMaxCount() {
    return FlagRegistry.maxCountFlag.get();
  }
}
