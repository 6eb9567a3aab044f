// Stand-in for Play-services measurement's session switches.
package unnamed;

/** Session switches of the measurement client. */
public interface SessionPolicy {
  boolean isEnabled();

  boolean isCheckOnResetAndEnable();
}
