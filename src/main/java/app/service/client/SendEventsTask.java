/*
 * Sends a Bundle of events to the service's client with two callbacks: the caller's callback and
 * the task's inherited resultCallback. The onError override gives the caller's callback null.
 */
package app.service.client;

import android.os.Bundle;
import android.os.RemoteException;

final class SendEventsTask extends ServiceClient.ServiceTask {
    private final ResultCallback callback;
    private final Bundle bundle;
    private final ServiceClient service;

    SendEventsTask(ServiceClient service, Bundle bundle, ResultCallback callback) {
        service.super();
        this.service = service;
        this.bundle = bundle;
        this.callback = callback;
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    protected final void onError() {
        this.callback.onResult(null);
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    final void execute() throws RemoteException {
        // The caller's callback comes before the inherited resultCallback in the argument list.
        this.service.client.sendEvents(this.bundle, this.callback, this.resultCallback);
    }
}
