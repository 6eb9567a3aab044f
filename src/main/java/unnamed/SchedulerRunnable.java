/*
 * Runnable whose only work is calling AnalyticsUserIdCache.loadUserId when it runs.
 */
package unnamed;

public final class SchedulerRunnable implements Runnable {

  @Override
  public void run() {
    AnalyticsUserIdCache.loadUserId();
  }
}
