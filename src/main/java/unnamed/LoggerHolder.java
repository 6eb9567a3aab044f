/*
 * Static holder whose volatile logger starts as defaultLogger and can be reassigned.
 */
package unnamed;

public final class LoggerHolder {
  public static final SdkLogger defaultLogger;

  public static volatile SdkLogger logger;

  static {
    defaultLogger = new SdkLogger();
    logger = defaultLogger;
  }
}
