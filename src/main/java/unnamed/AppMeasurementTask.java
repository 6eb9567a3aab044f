/*
 * Runnable that, when run, reads the current value from the service's field a and hands it with
 * the stored receiver to sendResult.
 */
package unnamed;


public final class AppMeasurementTask implements Runnable {
    public final BundleReceiver request;
    public final AppMeasurementDynamiteService service;

    public AppMeasurementTask(AppMeasurementDynamiteService appMeasurementDynamiteService, BundleReceiver receiver) {
        this.service = appMeasurementDynamiteService;
        this.request = receiver;
    }

    @Override
    public final void run() {
        this.service.a.utils().sendResult(this.request, this.service.a.currentValue());
    }
}
