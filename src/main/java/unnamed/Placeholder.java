/*
 * Marker interface with no methods and one shared anonymous instance.
 */
package unnamed;

public interface Placeholder {

	final static Placeholder instance = new Placeholder() {
	};


}
