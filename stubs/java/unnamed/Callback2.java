// Stand-in for OkHttp's Call as RouteSelector holds it (the call the routes are for); only kept,
// so it has no members.
package unnamed;

public interface Callback2 {
}
