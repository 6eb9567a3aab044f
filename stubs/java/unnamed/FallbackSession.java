// Stand-in for Firebase Crashlytics' session used when no native session exists.
package unnamed;

/** The session used when no primary session exists. */
public interface FallbackSession {}
