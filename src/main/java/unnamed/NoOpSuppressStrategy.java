/*
 * Makes addSuppressed do nothing, so throwables passed to it are discarded.
 */
package unnamed;

public final class NoOpSuppressStrategy extends kotlin.internal.PlatformImplementations {
  @Override
  public final void addSuppressed(Throwable t, Throwable suppressed) {}
}
