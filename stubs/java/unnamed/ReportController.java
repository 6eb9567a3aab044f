// Stand-in for a part of Firebase Crashlytics: reaches its core through a callback.
package unnamed;

/** Reaches the ServiceHost through the callback it was created in. */
public final class ReportController {
  public final Parent parent;

  public ReportController(ServiceHost host) {
    this.parent = new Parent(host);
  }

  public static final class Parent {
    public final ServiceHost outer;

    public Parent(ServiceHost outer) {
      this.outer = outer;
    }
  }
}
