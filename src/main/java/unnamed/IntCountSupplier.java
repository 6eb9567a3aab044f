package unnamed;

/**
 * Returns the configured count narrowed to int; a long above Integer.MAX_VALUE wraps instead of
 * failing.
 */
public final class IntCountSupplier implements ValueSupplier {
    public static final ValueSupplier INSTANCE = new IntCountSupplier();
    @Override
    public final Object getIntValue() {
        // the flag is read but not used
        Flag<Long> flag = FlagRegistry.countFlag;
        return (int) CountConfigProvider.instance.get().getCount();
    }
}
