// Stand-in for Firebase datatransport's Uploader (obfuscated name).
package unnamed;

/** Uploader of datatransport (obfuscated name): the parts a retry step uses. */
public class b00 {
  /** Event store: b records failed events, a(Iterable) sent ones, a(jy, long) the next call time, c tells if events wait. */
  public interface Store {
    void b(Iterable events);

    void a(Iterable events);

    void a(jy context, long nextCallTime);

    boolean c(jy context);
  }

  /** Schedules the next upload attempt for a context. */
  public interface Scheduler {
    void a(jy context, int attempt);
  }

  /** Wall clock in milliseconds. */
  public interface Clock {
    long a();
  }

  public final Store c;
  public final Scheduler d;
  public final Clock g;

  public b00(Store store, Scheduler scheduler, Clock clock) {
    this.c = store;
    this.d = scheduler;
    this.g = clock;
  }
}
