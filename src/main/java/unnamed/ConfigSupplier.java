/*
 * Process-wide supplier of MeasurementConfig: a ConfigSource wrapped in MemoizingSupplier and then
 * in Guava's Suppliers.memoize, so the config is built on the first get and reused after that.
 */
package unnamed;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

public final class ConfigSupplier implements Supplier<MeasurementConfig> {
  public static final ConfigSupplier INSTANCE = new ConfigSupplier();

  public final Supplier<MeasurementConfig> delegate;

  public ConfigSupplier() {
	    
	ConfigSource configSource = new ConfigSource();
	MemoizingSupplier holder = new MemoizingSupplier(configSource);
    this.delegate = Suppliers.memoize(holder);
  }

  @Override
  public final MeasurementConfig get() {
    return delegate.get();
  }
}
