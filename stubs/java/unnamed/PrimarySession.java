// Stand-in for Firebase Crashlytics' native session files.
package unnamed;

/** The session a native crash was recorded in. */
public interface PrimarySession {}
