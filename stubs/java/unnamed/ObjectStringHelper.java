// Stand-in for Play services' Objects.ToStringHelper.
package unnamed;

/** Builds "SimpleName{name=value, ...}" for toString. */
public final class ObjectStringHelper {
  private final StringBuilder text;
  private boolean first = true;

  public ObjectStringHelper(Object instance) {
    text = new StringBuilder(instance.getClass().getSimpleName()).append('{');
  }

  public ObjectStringHelper add(String name, Object value) {
    if (!first) {
      text.append(", ");
    }
    first = false;
    text.append(name).append('=').append(value);
    return this;
  }

  @Override
  public String toString() {
    return text.toString() + '}';
  }
}
