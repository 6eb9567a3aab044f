// Stand-in for Firebase Crashlytics' CrashlyticsNativeComponent.
package unnamed;

/** Gives the native-crash session files, if the native component is present. */
public interface SessionProvider {
  PrimarySession getPrimary();

  FallbackSession getFallback();

  boolean isReady();
}
