/*
 * Provides no sessions: both getters return null and isReady always reports false.
 */
package unnamed;

public final class NullSessionProvider implements SessionProvider {
   @Override
   public final PrimarySession getPrimary() {
      return null;
   }

   @Override
   public final FallbackSession getFallback() {
      return null;
   }

   @Override
   public final boolean isReady() {
      return false;
   }
}
