package app.service.client;

import android.os.RemoteException;

/**
 * Asks the client for an event keyed by the bundle string.
 */
final class RequestTask extends ServiceClient.ServiceTask {
    private final String bundle;
    private final ServiceClient service;
    private final ResultCallback uriCallback;

    RequestTask(ServiceClient service, String bundle, ResultCallback uriCallback) {
        service.super();
        this.service = service;
        this.bundle = bundle;
        this.uriCallback = uriCallback;
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    protected final void onError() {
        this.uriCallback.onResult(null);
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    final void execute() throws RemoteException {
        this.service.client.requestEvent(this.bundle, this.uriCallback);
    }
}
