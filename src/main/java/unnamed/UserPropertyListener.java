package unnamed;

/** Receives the user properties bundle. */
public interface UserPropertyListener extends BundleReceiver {}
