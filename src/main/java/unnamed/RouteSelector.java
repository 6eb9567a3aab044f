/*
 * Prepares route selection for a connection address by fixing, at construction, the list of
 * proxies to try. That list is the address's own proxy if it has one, and otherwise whatever its
 * ProxySelector returns for the URL. hasNextRoute reports whether untried proxies remain, judged
 * by nextProxyIndex, or whether failedRoutes is non-empty. RouteIterator steps by index through a
 * fixed list of routes.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Selects routes to connect to an origin server.
 */
public final class RouteSelector {
  public final ConnectionAddress address;
  public final RouteDatabase routeDatabase;
  public final Callback2 listener;
  public List<InetSocketAddress> socketAddresses = Collections.emptyList();

  public List<Proxy> proxies = Collections.emptyList();
  public int nextProxyIndex;

  public final Listener3 eventListener;

  public final List<Route> failedRoutes = new ArrayList<>();

  public RouteSelector(ConnectionAddress address, RouteDatabase routeDatabase,
      Callback2 listener, Listener3 eventListener) {
    this.address = address;
    this.routeDatabase = routeDatabase;
    this.listener = listener;
    this.eventListener = eventListener;

    HttpUrl url = address.url;

    Proxy proxy = address.proxy;
    List proxyList;
    if (proxy != null) {
      proxyList = Collections.singletonList(proxy);
    } else {
      List<Proxy> selected = address.proxySelector.select(url.uri());
      // A null or empty selector result becomes a single Proxy.NO_PROXY, so proxies always holds
      // at least one entry.
      proxyList = selected != null && !selected.isEmpty()
          ? ProxyUtil.immutableList(selected)
          : ProxyUtil.immutableList(new Proxy[] {Proxy.NO_PROXY});
    }
    this.proxies = proxyList;

    // Starting at 0 makes hasNextProxy true right after construction, because proxies is never
    // empty.
    nextProxyIndex = 0;
  }

  /** Returns true if there's another route to attempt. */
  public boolean hasNextRoute() {
    return hasNextProxy() || !failedRoutes.isEmpty();
  }

  public final boolean hasNextProxy() {
    return nextProxyIndex < proxies.size();
  }

  public static final class RouteIterator {
    public final List<Route> routes;

    /** The index of the next route to attempt within the list of routes stored internally. */
    public int index = 0;

    public RouteIterator(List<Route> routes) {
      this.routes = routes;
    }

    public boolean hasNext() {
      return index < routes.size();
    }
  }
}
