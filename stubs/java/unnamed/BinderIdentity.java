// Stand-in for Play services' binder-equality marker of its AIDL wrappers.
package unnamed;

/** Marks objects whose equality is that of the binder they wrap. */
public interface BinderIdentity {}
