// Stand-in for the phenotype flag of Play services (PhenotypeFlag).
package unnamed;

/** A phenotype flag: the value set in its builder under its key, parsed, else the default. */
public abstract class Flag<T> {
  public final ConfigBuilder builder;
  public final String key;
  public final T defaultValue;

  public Flag(ConfigBuilder builder, String key, T defaultValue) {
    this.builder = builder;
    this.key = key;
    this.defaultValue = defaultValue;
  }

  public String getKey() {
    return key;
  }

  /** The value of a raw setting, or null if it can't be read. */
  public abstract T parseValue(Object raw);

  public T get() {
    // Reads only builder.values, unlike PhenotypeFlag, which reads Phenotype's stored overrides.
    String raw = builder.values.get(key);
    T value = raw == null ? null : parseValue(raw);
    return value != null ? value : defaultValue;
  }
}
