/*
 * Returns a new ProvidedObject on each get(), and InstanceHolder holds a shared factory that is
 * created the first time that holder class is used.
 */
package unnamed;

public final class ProvidedObjectFactory implements ObjectFactory {

	public static final class InstanceHolder {
		public static final ProvidedObjectFactory INSTANCE = new ProvidedObjectFactory();
	}

    @Override
    public ProvidedObject get() {
    	ProvidedObject t = new ProvidedObject();
        Checks.checkNotNull(t, "Cannot return null from a non-@Nullable @Provides method");
        return t;
    }
}
