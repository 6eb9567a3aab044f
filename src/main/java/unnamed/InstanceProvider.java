/*
 * ValueProvider whose get returns the same ConfigValue that was passed to its constructor, on
 * every call.
 */
package unnamed;

public final class InstanceProvider<T> implements ValueProvider {

  public final ConfigValue value;

  public InstanceProvider(ConfigValue value) {
    this.value  = value;
  }

  @Override
  public Object get() {
    return value;
  }

}
