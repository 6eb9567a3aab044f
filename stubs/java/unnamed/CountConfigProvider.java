// Stand-in for a part of Play-services measurement: where the count suppliers get their settings.
package unnamed;

/** Where the count suppliers get their settings. */
public final class CountConfigProvider {
  private CountConfigProvider() {}

  public static final ConfigSupplier instance = ConfigSupplier.INSTANCE;
}
