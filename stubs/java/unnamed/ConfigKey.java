// Stand-in for a setting of Play-services measurement: its name and default value.
package unnamed;

/** A measurement setting: its name and the value used when none is set. */
public final class ConfigKey<T> {
  public final String name;
  public final T defaultValue;

  public ConfigKey(String name, T defaultValue) {
    this.name = name;
    this.defaultValue = defaultValue;
  }
}
