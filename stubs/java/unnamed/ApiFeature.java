// Stand-in for Play services' Feature: a named, versioned feature of an API.
package unnamed;

import java.util.Arrays;
import java.util.Objects;

/** A named, versioned feature of a Play-services API. */
public final class ApiFeature {
  public final String name;
  public final long version;

  public ApiFeature(String name, long version) {
    this.name = name;
    this.version = version;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ApiFeature)) {
      return false;
    }
    ApiFeature other = (ApiFeature) obj;
    return Objects.equals(name, other.name) && version == other.version;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {name, version});
  }

  @Override
  public String toString() {
    return name + " v" + version;
  }
}
