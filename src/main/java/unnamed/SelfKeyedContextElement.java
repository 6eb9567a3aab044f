/*
 * Singleton coroutine context element that serves as its own key, so a context can be queried or
 * trimmed with INSTANCE itself. Every other Element method delegates to the library's default
 * implementations.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class SelfKeyedContextElement implements CoroutineContext.Element, CoroutineContext.Key<SelfKeyedContextElement> {
    public static final SelfKeyedContextElement INSTANCE = new SelfKeyedContextElement();

    @Override  // unnamed.CoroutineContext.Element
    public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
    }

    @Override  // unnamed.CoroutineContext.Element
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    /**
     * Returning this makes INSTANCE both element and key: get(INSTANCE) on a context holding it
     * returns it, and minusKey(INSTANCE) removes it.
     */
    @Override  // unnamed.CoroutineContext.Element
    public CoroutineContext.Key<?> getKey() {
        return this;
    }

    @Override  // unnamed.CoroutineContext.Element
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    @Override  // unnamed.CoroutineContext.Element
    public CoroutineContext plus(CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(this, context);
    }
}
