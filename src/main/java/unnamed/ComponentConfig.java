package unnamed;

/** Configuration handed to a ContextComponent; it carries no settings of its own yet. */
public final class ComponentConfig {}
