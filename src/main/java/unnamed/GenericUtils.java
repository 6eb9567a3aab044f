/*
 * Generic type with an empty nested Entry; combine always throws NullPointerException.
 */
package unnamed;

public class GenericUtils<K, V> {
	public GenericUtils() {}

	public static int combine(Object first, Object second) {
		throw null;
	}

	public static class Entry<K, V> {
	}
}
