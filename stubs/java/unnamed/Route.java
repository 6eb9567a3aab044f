// Stand-in for OkHttp's Route: one way to reach the origin (address, proxy, socket address).
// RouteSelector only keeps a list of failed ones.
package unnamed;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Unlike OkHttp's Route, this has no equals or hashCode, so routes with equal fields still differ.
 */
public final class Route {
    public final ConnectionAddress address;
    public final Proxy proxy;
    public final InetSocketAddress socketAddress;

    public Route(ConnectionAddress address, Proxy proxy, InetSocketAddress socketAddress) {
        this.address = address;
        this.proxy = proxy;
        this.socketAddress = socketAddress;
    }
}
