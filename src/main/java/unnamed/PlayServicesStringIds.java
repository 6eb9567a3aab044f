/*
 * Holds one int resource id constant, assigned in a static initializer.
 */
package unnamed;

public final class PlayServicesStringIds {

  public static final int common_google_play_services_unknown_issue;

  static {
    common_google_play_services_unknown_issue = 2131820716;
  }
}
