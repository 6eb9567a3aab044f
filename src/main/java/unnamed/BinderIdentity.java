package unnamed;

/** Marks objects whose equality is that of the binder they wrap. */
public interface BinderIdentity {}
