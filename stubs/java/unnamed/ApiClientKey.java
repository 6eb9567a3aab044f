// Stand-in for Play services' ApiKey: an API's name and the options its client was created with.
package unnamed;

import java.util.Arrays;
import java.util.Objects;

/** Identifies an API client: the API's name and the options it was created with. */
public final class ApiClientKey<O> {
  public final String apiName;
  public final O options;

  public ApiClientKey(String apiName, O options) {
    this.apiName = apiName;
    this.options = options;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ApiClientKey)) {
      return false;
    }
    ApiClientKey<?> other = (ApiClientKey<?>) obj;
    return Objects.equals(apiName, other.apiName) && Objects.equals(options, other.options);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {apiName, options});
  }

  @Override
  public String toString() {
    return apiName;
  }
}
