/*
 * Abstract generic base with two type parameters and no members.
 */
package unnamed;

public abstract class TypedBinding<P, T> { }
