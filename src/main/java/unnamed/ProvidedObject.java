package unnamed;

/** The object a @Provides binding creates anew on every call. */
public final class ProvidedObject {}
