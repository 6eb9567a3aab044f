// Stand-in for javax.inject's Provider under Firebase datatransport's obfuscated name.
package unnamed;

import javax.inject.Provider;

/** javax.inject Provider as named in the app's obfuscated datatransport code. */
public interface ic2<T> extends Provider<T> {}
