// Stand-in for OkHttp's Address as RouteSelector (a copy of OkHttp's RouteSelector) reads it: the
// origin server's URL, an explicit proxy (or null) and the proxy selector to ask otherwise.
package unnamed;

import java.net.Proxy;
import java.net.ProxySelector;

public final class ConnectionAddress {
    public final HttpUrl url;
    public final Proxy proxy;
    public final ProxySelector proxySelector;

    /**
     * Nulls are accepted here, unlike OkHttp's Address constructor, which throws when
     * proxySelector is null.
     */
    public ConnectionAddress(HttpUrl url, Proxy proxy, ProxySelector proxySelector) {
        this.url = url;
        this.proxy = proxy;
        this.proxySelector = proxySelector;
    }
}
