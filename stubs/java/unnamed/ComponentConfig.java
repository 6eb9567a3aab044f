// Stand-in for a part of Firebase datatransport's Dagger components: a context component's configuration.
package unnamed;

/** Configuration handed to a ContextComponent; it carries no settings of its own yet. */
public final class ComponentConfig {}
