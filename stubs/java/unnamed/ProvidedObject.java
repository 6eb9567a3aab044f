// Stand-in for a part of Firebase datatransport's Dagger components: the object a @Provides binding creates.
package unnamed;

/** The object a @Provides binding creates anew on every call. */
public final class ProvidedObject {}
