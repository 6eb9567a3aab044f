// Stand-in for Dagger's InstanceFactory value as Firebase datatransport uses it: one configuration value.
package unnamed;

/** One configuration value. */
public final class ConfigValue {
  public final Object value;

  /**
   * A null value is accepted here, unlike Dagger's InstanceFactory.create, which throws on a null
   * instance.
   */
  public ConfigValue(Object value) {
    this.value = value;
  }
}
