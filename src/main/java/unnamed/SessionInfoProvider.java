/*
 * Builds a new SessionInfo on each get call from the fixed app id and an id that the resolver
 * derives from the container's Context.
 */
package unnamed;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;

public final class SessionInfoProvider implements ComponentProvider {

    public final String appId;
    public final IdResolver idResolver;

    public SessionInfoProvider(String appId, IdResolver idResolver) {
        this.appId = appId;
        this.idResolver = idResolver;
    }

    @Override
    public Object get(ComponentContainer container) {

        String appId = this.appId;
        String instId = idResolver.resolve(container.get(Context.class));

        return new SessionInfo(appId, instId);
    }
}
