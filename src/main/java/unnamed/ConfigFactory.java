/*
 * Builds a new y00 on every get() call from three providers, reading each provider again per call.
 */
package unnamed;

import android.content.Context;

public final class ConfigFactory implements fz {
    public final ic2<Context> contextProvider;
    public final ic2<Integer> limitProvider;
    public final ic2<String> nameProvider;

    /**
     * Arguments arrive as context, name, limit, which is the y00 argument order in get(), not the
     * field order.
     */
    public ConfigFactory(ic2<Context> contextProvider, ic2<String> nameProvider, ic2<Integer> limitProvider) {
        this.contextProvider = contextProvider;
        this.nameProvider = nameProvider;
        this.limitProvider = limitProvider;
    }

    @Override
    public Object get() {
        // Unboxing with intValue() throws NullPointerException if the limit provider yields null.
        return new y00(this.contextProvider.get(), this.nameProvider.get(), this.limitProvider.get().intValue());
    }
}
