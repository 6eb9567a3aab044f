// Stand-in for OkHttp's EventListener as RouteSelector holds it; only kept, so it has no members.
package unnamed;

public interface Listener3 {
}
