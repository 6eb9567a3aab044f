// Stand-in for Dagger's Factory under Firebase datatransport's obfuscated name.
package unnamed;

/** Dagger Factory as named in the app's obfuscated datatransport code. */
public interface fz extends ObjectFactory {}
