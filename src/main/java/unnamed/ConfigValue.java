package unnamed;

/** One configuration value. */
public final class ConfigValue {
  public final Object value;

  public ConfigValue(Object value) {
    this.value = value;
  }
}
