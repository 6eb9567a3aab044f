/*
 * Builds a new ContextComponent on each get() from the current values of a Context provider and a
 * ComponentConfig provider, so repeated calls give separate instances rather than a cached one.
 */
package unnamed;

import android.content.Context;

public final class ContextComponentFactory implements ObjectFactory {
	public final InstanceProvider<Context> contextProvider;
	public final InstanceProvider<ComponentConfig> dependencyProvider;

	public ContextComponentFactory(InstanceProvider<Context> contextProvider,
			InstanceProvider<ComponentConfig> dependencyProvider) {
		this.contextProvider = contextProvider;
		this.dependencyProvider = dependencyProvider;
	}

	@Override
	public Object get() {
		return new ContextComponent(contextProvider.get(), dependencyProvider.get());
	}
}
