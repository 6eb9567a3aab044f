// Stand-in for Play-services measurement's bundle receiver under its obfuscated name.
package unnamed;

/** Bundle receiver as named in the app's obfuscated measurement code. */
public interface gr0 extends BundleReceiver {}
