/*
 * Log listener that ignores each record's contents and calls AppLogger's shared instance with 3.
 */
package unnamed;

public class DefaultLogListener implements LogListener {
   @Override
   public void onRecord(final SourceHolder record) {
      AppLogger.instance.log(3);
   }
}
