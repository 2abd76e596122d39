/*
 * Requests a named event from the service's client. The caller's callback receives the result, or
 * null from the onError override.
 */
package app.service.client;

import android.os.RemoteException;

/**
 * Asks the client for an event keyed by the name string.
 */
final class RequestTask extends ServiceClient.ServiceTask {
    private final String name;
    private final ServiceClient service;
    private final ResultCallback callback;

    RequestTask(ServiceClient service, String name, ResultCallback callback) {
        service.super();
        this.service = service;
        this.name = name;
        this.callback = callback;
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    protected final void onError() {
        // Callers must handle a null argument in onResult, since null here means no result.
        this.callback.onResult(null);
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    final void execute() throws RemoteException {
        this.service.client.requestEvent(this.name, this.callback);
    }
}
