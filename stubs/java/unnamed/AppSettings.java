// Stand-in for Firebase Crashlytics' fetched app settings.
package unnamed;

/** App settings fetched at startup; the handlers only check that they are there. */
public final class AppSettings {}
