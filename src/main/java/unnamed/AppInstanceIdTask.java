/*
 * Fetches an app instance id through the session manager's instance id client and hands it to
 * another thread through a shared AtomicReference, whose monitor the task holds for its whole run.
 * When the storage consent check is enabled and consent is not granted, it skips the fetch, clears
 * the id from storage and settings, and publishes null. A fetched non-null id is written to both
 * storage and settings, and the waiting thread is notified on every exit path.
 */
package unnamed;

import android.os.RemoteException;

import java.util.concurrent.atomic.AtomicReference;

public final class AppInstanceIdTask implements Runnable {

    public final SessionManager service;

    public final AtomicReference resultHolder;

    public final AnalyticsEvent request;

    public AppInstanceIdTask(SessionManager service, AtomicReference resultHolder,
                              AnalyticsEvent request) {
        this.service = service;
        this.resultHolder = resultHolder;
        this.request = request;
    }

    @Override
    public final void run() {
        // Holding the holder's monitor makes the final notify legal and keeps a waiter on the same
        // monitor from reading the result before the task has finished writing it.
        synchronized (resultHolder) {
            try {
                ThreadAsserts.check();

                // Fetch the id unless the consent check is enabled and storage consent is not granted
                if (!(service.measurement.config.isEnabled(null, ConfigKeys.STORAGE_CONSENT_CHECK) && !service.measurement.getSettings().getPolicy().isGranted())) {
                    InstanceIdClient instanceIdClient = service.instanceIdClient;
                    // Returning here leaves resultHolder at whatever value it held before; the
                    // finally block still notifies, so the waiter wakes and reads that old value.
                    if (instanceIdClient == null) {
                        service.measurement.getLogger()
                                .error
                                .log("Failed to get app instance id");
                        return;
                    }

                    Checks.verify(request);
                    resultHolder.set(instanceIdClient.fetch(request));

                    String appInstanceId = (String) resultHolder.get();
                    if (appInstanceId != null) {
                        service.measurement.getStorage()
                                .appInstanceIdStore.set(appInstanceId);
                        service.measurement.getSettings()
                                .appInstanceIdField.store(appInstanceId);
                    }

                    // Runs after every completed fetch, including one that returned null.
                    service.reset();
                }
                else {
                    service.measurement.getLogger()
                            .warning
                            .log("Analytics storage consent denied; will not get app instance id");

                    service.measurement.getStorage()
                            .appInstanceIdStore.set(null);
                    service.measurement.getSettings()
                            .appInstanceIdField.store(null);

                    resultHolder.set(null);
                }
            }
            catch (RemoteException e) {
                // A failed remote call leaves resultHolder unchanged, as the missing-client path
                // does, and the finally block still wakes the waiter.
                service.measurement.getLogger()
                        .error
                        .log("Failed to get app instance id", e);
            }
            finally {
                // Wake up the thread waiting for the result
                resultHolder.notify();
            }
        }
    }
}
