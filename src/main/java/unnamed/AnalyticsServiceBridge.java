/*
 * Immutable holder that pairs a measurement service with an event listener and does nothing beyond
 * storing both references.
 */
package unnamed;


public final class AnalyticsServiceBridge
{
  public final EventListener listener;
  public final AppMeasurementDynamiteService service;

  public AnalyticsServiceBridge(AppMeasurementDynamiteService paramAppMeasurementDynamiteService, EventListener paramListener)
  {
    this.service = paramAppMeasurementDynamiteService;
    this.listener = paramListener;
  }
}
