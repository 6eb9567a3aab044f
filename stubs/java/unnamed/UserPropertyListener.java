// Stand-in for a part of Play-services measurement: receives the user properties bundle.
package unnamed;

/** Receives the user properties bundle. */
public interface UserPropertyListener extends BundleReceiver {}
