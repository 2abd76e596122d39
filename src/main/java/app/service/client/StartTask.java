/*
 * Asks the service's client to start, reporting to the caller's callback. The onError override
 * passes null to that callback instead.
 */
package app.service.client;

import android.os.RemoteException;

final class StartTask extends ServiceClient.ServiceTask {
    private final ResultCallback callback;
    private final ServiceClient service;

    StartTask(ServiceClient service, ResultCallback callback) {
        service.super();
        this.service = service;
        this.callback = callback;
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    protected final void onError() {
        this.callback.onResult(null);
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    final void execute() throws RemoteException {
        // Like every task here, this dereferences service.client, so that field must be set first.
        this.service.client.start(this.callback);
    }
}
