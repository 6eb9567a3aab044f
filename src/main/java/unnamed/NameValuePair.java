/*
 * An immutable pair: both fields are final and set once, the getters only return them, and null
 * values are kept as given.
 */
package unnamed;

/** One name and value of a form request. */
public class NameValuePair {
    public final String name;
    public final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
