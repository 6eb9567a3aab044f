// Stand-in for Firebase Crashlytics' settings continuation.
package unnamed;

/** Continues once settings are fetched. */
public interface SettingsHandler {
  GmsTask handleSettings(Object settings);
}
