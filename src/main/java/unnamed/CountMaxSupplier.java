package unnamed;

/**
 * Returns the maximum count narrowed to int; a value past int range wraps.
 */
public final class CountMaxSupplier implements ValueSupplier {
    public static final ValueSupplier INSTANCE = new CountMaxSupplier();
    @Override
    public final Object getIntValue() {
        // the flag is read but not used
        Flag<Long> flag = FlagRegistry.countFlag;
        return (int) CountConfigProvider.instance.get().getMaxCount();
    }
}
