/*
 * Empty generic interface with type parameters F and T; it declares no methods.
 */
package unnamed;

public interface Converter<F, T> {
}
