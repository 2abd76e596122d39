/*
 * Asks the service's client to fetch and delivers the outcome to the caller's callback. Its
 * onError override gives that callback null instead.
 */
package app.service.client;

import android.os.RemoteException;

final class FetchTask extends ServiceClient.ServiceTask {
    private final ServiceClient service;
    private final ResultCallback callback;

    FetchTask(ServiceClient service, ResultCallback callback) {
        service.super();
        this.service = service;
        this.callback = callback;
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    protected final void onError() {
        // Null stands for no result, so the callback's onResult must accept a null argument.
        this.callback.onResult(null);
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    final void execute() throws RemoteException {
        this.service.client.fetch(this.callback);
    }
}
