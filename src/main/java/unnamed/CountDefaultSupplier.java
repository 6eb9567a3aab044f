/*
 * Supplies the default count from the configuration that CountConfigProvider.instance returns,
 * narrowed to an int and boxed as the returned Object.
 */
package unnamed;

public final class CountDefaultSupplier implements ValueSupplier {
    public static final ValueSupplier INSTANCE = new CountDefaultSupplier();
    @Override
    public final Object getIntValue() {
        // the flag is read but not used
        Flag<Long> flag = FlagRegistry.countFlag;
        return (int) CountConfigProvider.instance.get().getDefaultCount();
    }
}
