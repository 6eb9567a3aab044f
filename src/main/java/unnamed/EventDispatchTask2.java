/*
 * When run, sends one analytics event through the session manager's remote service and then calls
 * the manager's onEventSent.
 */
package unnamed;

public final class EventDispatchTask2
  implements Runnable
{
  public final SessionManager service;
  public final AnalyticsEvent payload;
  public final boolean omitPayload;
  public final EventDetails config;
  public final String name;

  public EventDispatchTask2(SessionManager service, AnalyticsEvent payload, boolean omitPayload, EventDetails config, String name)
  {
    this.service = service;
    this.payload = payload;
    this.omitPayload = omitPayload;
    this.config = config;
    this.name = name;
  }
  
  @Override
  public final void run()
  {
    SessionManager service = this.service;
    RemoteService remoteService = service.remoteService;
    // With no bound remote service, the event is logged as discarded and neither sendEvent nor
    // onEventSent runs.
    if (remoteService == null) {
      service.host.getLogger().error.log("Discarding data. Failed to send event to service");
      return;
    }

    Checks.checkNotNull(this.payload);

    // omitPayload passes null in place of the event details; the payload itself is sent in both
    // branches.
    if (this.omitPayload) {
      this.service.sendEvent(remoteService, null, this.payload);
    } else {
      this.service.sendEvent(remoteService, this.config, this.payload);
    }
    this.service.onEventSent();
  }
}
