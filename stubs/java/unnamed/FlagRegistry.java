// Stand-in for Play-services measurement's phenotype count flags.
package unnamed;

/** The count flags of measurement; loading the class creates them. */
public final class FlagRegistry {
  private static final ConfigBuilder builder =
      new ConfigBuilder(ConfigKeys2.forPackage("com.google.android.gms.measurement"));

  public static final Flag<Long> countFlag = builder.createLongFlag("measurement.config.count", 25L);
  public static final Flag<Long> defaultCountFlag = builder.createLongFlag("measurement.config.default_count", 25L);
  public static final Flag<Long> maxCountFlag = builder.createLongFlag("measurement.config.max_count", 100L);

  private FlagRegistry() {}

  /** Makes sure the flags exist (calling it loads the class). */
  public static void ensureLoaded() {}
}
