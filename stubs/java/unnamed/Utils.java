// Stand-in for Play services' Preconditions under a second name.
package unnamed;

/** The same checks as {@link Checks}, under the name some fragments call. */
public final class Utils extends Checks {}
