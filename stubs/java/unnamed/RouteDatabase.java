// Stand-in for OkHttp's RouteDatabase (the routes that failed lately); RouteSelector only keeps a
// reference to it, so it has no members.
package unnamed;

public final class RouteDatabase {
}
