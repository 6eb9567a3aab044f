/*
 * Registers three boolean session flags, each defaulting to true, under the measurement package's
 * config keys. isCheckOnResetAndEnable reads the stored reset-and-enable flag on each call, while
 * isEnabled returns true unconditionally.
 */
package unnamed;

/** Session flags of the measurement client. */
public final class SessionFlagsImpl implements SessionPolicy {
  public static final Flag<Boolean> sessionsFlag;


  static {
    ConfigBuilder builder =
        new ConfigBuilder(ConfigKeys2.forPackage("com.google.android.gms.measurement"));

    sessionsFlag =
        builder.createFlag("measurement.client.sessions.check_on_reset_and_enable2", true);
    builder.createFlag("measurement.client.sessions.check_on_startup", true);
    builder.createFlag("measurement.client.sessions.start_session_before_view_screen", true);
  }

  @Override
  public final boolean isEnabled() {
    return true;
  }
  @Override
  public final boolean isCheckOnResetAndEnable() {
    return sessionsFlag.get().booleanValue();
  }
}
