// Stand-in for a part of Play-services measurement: a user property and its value.
package unnamed;

/** A user property: its name and a string, long or double value. */
public final class UserProperty {
  public final String name;
  public final String value;
  public final Long longValue;
  public final Double doubleValue;

  public UserProperty(String name, String value, Long longValue, Double doubleValue) {
    this.name = name;
    this.value = value;
    this.longValue = longValue;
    this.doubleValue = doubleValue;
  }
}
